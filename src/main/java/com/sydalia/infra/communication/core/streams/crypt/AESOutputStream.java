/*
 * Encrypts bytes written through it. Writes, flush and close are forwarded to a CipherOutputStream
 * built on the key's encrypt-mode cipher.
 */
package com.sydalia.infra.communication.core.streams.crypt;

import com.sydalia.shared.communication.CommunicationException;

import java.io.IOException;
import java.io.OutputStream;

import javax.crypto.Cipher;
import javax.crypto.CipherOutputStream;

public class AESOutputStream extends OutputStream
{
	private CipherOutputStream m_stream;
	
	public AESOutputStream(OutputStream orig, AESKey key) throws CommunicationException
	{
		Cipher cipher=key.getCipher(Cipher.ENCRYPT_MODE);
		m_stream=new CipherOutputStream(orig,cipher);
	}
	public void write(int i) throws IOException
	{
		m_stream.write(i);
	}
	
	public void write(byte[] buffer) throws IOException
	{
		// Empty writes return early and never reach the cipher stream.
		if (buffer.length==0) return;
		m_stream.write(buffer);
	}
	
	public void write(byte[] buffer,int off,int len)throws IOException
	{
		if (len==0) return;
		m_stream.write(buffer,off,len);
	}

	@Override
	public void close() throws IOException
	{
		// Close must be called so that the cipher's final block, including padding, is written
		// out. Flush only passes on output that the cipher has already produced.
		m_stream.close();
	}

	@Override
	public void flush() throws IOException
	{
		m_stream.flush();
	}
}
