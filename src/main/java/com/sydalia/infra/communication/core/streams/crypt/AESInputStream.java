/*
 * Decrypts data read from a wrapped stream. The constructor asks the key for a decrypt-mode cipher
 * and builds a CipherInputStream on it. Every read and close is forwarded to that cipher stream.
 */
package com.sydalia.infra.communication.core.streams.crypt;

import com.sydalia.shared.communication.CommunicationException;

import java.io.IOException;
import java.io.InputStream;

import javax.crypto.Cipher;
import javax.crypto.CipherInputStream;

public class AESInputStream extends InputStream
{
	private CipherInputStream m_stream;
	
	public AESInputStream(InputStream orig, AESKey key) throws CommunicationException
	{
		Cipher cipher=key.getCipher(Cipher.DECRYPT_MODE);
		m_stream=new CipherInputStream(orig,cipher);
	}
	
	public int read() throws IOException
	{
		return m_stream.read();
	}
	
	public int read(byte[] buffer)throws IOException
	{
		return m_stream.read(buffer);
	}
	
	public int read(byte[] buffer,int off,int len) throws IOException
	{
		return m_stream.read(buffer,off,len);
	}
	
	public void close() throws IOException
	{
		// Closing the cipher stream also closes the wrapped stream.
		m_stream.close();
	}
}
