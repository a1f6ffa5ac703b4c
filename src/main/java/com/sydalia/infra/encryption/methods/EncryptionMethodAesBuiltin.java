/*
 * Encrypts strings with AES in CFB mode and hex-encodes the result. Text becomes UTF-8 bytes, runs
 * through a cipher stream, and EnhancedString hex-encodes the output; decrypt reverses each step.
 * The constructor sets the 16-byte key and IV from a fixed pattern, and EncryptionMethodAesKey
 * overwrites them with a supplied key. Each call creates a new Cipher, so no cipher state carries
 * over between calls.
 */
package com.sydalia.infra.encryption.methods;

import com.sydalia.shared.exception.InfraException;
import com.sydalia.shared.exception.PssInternalException;
import com.sydalia.shared.util.streams.EnhancedInputStream;
import com.sydalia.shared.util.string.EnhancedString;

import java.io.ByteArrayInputStream;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class EncryptionMethodAesBuiltin extends EncryptionMethod
{
	public	static	final	int		KEY_LEN = 32;

	/**
	 * Half of KEY_LEN each: a 16-byte IV and a 16-byte AES key.
	 */
	protected	byte	m_iv[] = new byte[KEY_LEN/2];
	protected	byte	m_key[] = new byte[KEY_LEN/2];
	
	//---------------------------------------------------------------------------------
	//-------------------------------------------------------------------------- C'tor

	public EncryptionMethodAesBuiltin
	(
	)
	{
		initializeKey();
		return;
	}

	//---------------------------------------------------------------------------------
	//----------------------------------------------------------------------- Key 
	
	private void  initializeKey
	(
	)
	{
		int i;
		for (i = 0; i < m_iv.length; i++ )
		{
			m_iv[i] = (byte)(i ^ 0x45);
		}

		for (i = 0; i < m_key.length; i++ )
		{
			m_key[i] = (byte)(i ^ 0x13);
		}

		return;
	}

	//---------------------------------------------------------------------------------
	//-------------------------------------------------------------------- Algorithm
	
/**
 * @throws   PssInternalException
 */
	private byte[]  aesEncrypt
	(
		byte[] 		data, 
		int 		mode
	)
	throws PssInternalException
	{
		byte[] resData = null;
		
		try
		{
			ByteArrayInputStream data_is = new ByteArrayInputStream(data);
			IvParameterSpec iv = new IvParameterSpec(m_iv); 
			SecretKeySpec key = new SecretKeySpec(m_key, "AES");

			// CFB without padding works as a stream mode, so the output has exactly as many bytes
			// as the input.
			Cipher aesCipher = Cipher.getInstance("AES/CFB/NoPadding");
			// mode sets the direction, so this one method serves both encrypt and decrypt.
			aesCipher.init(mode, key, iv);
			javax.crypto.CipherInputStream cipher_is = 
				new javax.crypto.CipherInputStream(data_is, aesCipher);

				resData = new EnhancedInputStream(cipher_is).loadToBuffer();


		} 
		catch (Exception e) 
		{
			throw new InfraException(e, "AES encryption failed");

		}
		
		return resData;
	}

/**
 * @throws   PssInternalException
 */
	public String  decrypt
	(
		String	cipher
	)
	throws PssInternalException
	{
		String clear = null;

		try
		{
			// Turns the hex text back into bytes. A bad hex string surfaces as
			// PssInternalException and is rewrapped.
			byte[] data = new EnhancedString(cipher).toHexBytes();
			data = aesEncrypt(data, javax.crypto.Cipher.DECRYPT_MODE);
			clear = new String(data, "UTF-8");
		}
		catch (PssInternalException e)
		{
			throw new InfraException(e, "encoding failed");
		}
		catch (java.io.UnsupportedEncodingException e)
		{
			throw new InfraException(e, "encoding failed");
		}

		return clear;
	}

	public String  encrypt
	(
		String	clear
	)
	throws PssInternalException
	{
		String cipher = null;

		try
		{
			byte[] data = clear.getBytes("UTF-8");
			data = aesEncrypt(data, javax.crypto.Cipher.ENCRYPT_MODE);
			cipher = EnhancedString.fromHexBytes(data);
		}
		catch (java.io.UnsupportedEncodingException e)
		{
			throw new InfraException(e, "encoding failed");
		}
		catch (PssInternalException e)
		{
			throw new InfraException(e, "encoding failed");
		}

		return cipher;
	}

}
