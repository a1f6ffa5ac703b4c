/*
 * Loads a 16-byte AES key and a 16-byte IV from one file, key first, and builds AES/CFB/NoPadding
 * ciphers from them on request. The constructor must fill both arrays completely. Any failure,
 * including a file that is too short, becomes a CommunicationException that names the file. Each
 * getCipher call returns a new Cipher built over copies of the arrays, so callers never share
 * cipher state.
 */
package com.sydalia.infra.communication.core.streams.crypt;

import com.sydalia.infra.encryption.EncryptionNotSupportedException;
import com.sydalia.shared.communication.CommunicationException;
import com.sydalia.shared.exception.PssInternalException;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class AESKey
{
	private byte[] m_iv;//16
	private byte[] m_key;//16
	
	public AESKey(String fileName) throws PssInternalException
	{
		m_iv=new byte[16];
		m_key=new byte[16];
		try
		{
			FileInputStream fin=new FileInputStream(fileName);
			try
			{
				readBuffer(fin,m_key);
				readBuffer(fin,m_iv);
			}
			finally
			{
				fin.close();
			}
		}
		catch(Exception e)
		{
			throw new CommunicationException("crypt key file ("+fileName+") cannot be loaded",e);
		}	
	}
	
	/**
	 * Loops because read may return fewer bytes than asked for. It stops only when the buffer is
	 * full, and reaching end of stream before that throws.
	 */
	private void readBuffer(InputStream in,byte[] buffer) throws CommunicationException
	{
		int amount;
		int readLeft=buffer.length;
		int offset=0;
		while(readLeft>0)
		{
			try
			{
				amount=in.read(buffer,offset,readLeft);
			}
			catch(IOException e)
			{
				throw new CommunicationException("unexpected error on crypt key file",e);
			}
			if (amount==-1)
			{
				throw new CommunicationException("unexpected eof on crypt key file. key file might be corrupted");
			}
			offset=offset+amount;
			readLeft-=amount;
		}
	}
	
	public Cipher getCipher(int cryptMode) throws CommunicationException
	{
		byte[] useIv=m_iv;
		byte[] useKey=m_key;
		byte[] ivCopy=new byte[useIv.length];
		byte[] keyCopy=new byte[useKey.length];
		System.arraycopy(useIv, 0, ivCopy, 0, useIv.length);
		System.arraycopy(useKey, 0, keyCopy, 0, useKey.length);
		try
		{
			IvParameterSpec ivSpec=new IvParameterSpec(ivCopy);
			SecretKeySpec skeySpec=new SecretKeySpec(keyCopy,"AES");
			Cipher cipher=Cipher.getInstance("AES/CFB/NoPadding");
			cipher.init(cryptMode, skeySpec, ivSpec);
			return cipher;
		}
		catch(Throwable e)
		{
			// If verifyCommunicationSupported returns without throwing, no exception leaves this
			// block and the method returns null instead of a cipher.
			try
			{
				EncryptionNotSupportedException.verifyCommunicationSupported(e);
			}
			catch (Throwable t)
			{
				throw new CommunicationException("error in aes encryption",t);
			}
		}
		return null;
	}
}
