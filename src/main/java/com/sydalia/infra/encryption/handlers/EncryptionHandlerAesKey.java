/*
 * Encrypts with a random AES key kept in EncryptionSettings and tags each result with the name of
 * that key, so data stays readable after newer keys are added. encrypt uses the current (last)
 * settings entry, while decrypt reads the key number back from the data. Every failure goes to
 * verifyPasswordSupported, which always throws, so the trailing return null lines are not reached.
 */
package com.sydalia.infra.encryption.handlers;

import com.sydalia.infra.encryption.EncryptionNotSupportedException;
import com.sydalia.infra.encryption.EncryptionSettings;
import com.sydalia.infra.encryption.methods.EncryptionMethodAesBuiltin;
import com.sydalia.infra.encryption.methods.EncryptionMethodAesKey;
import com.sydalia.shared.exception.InfraException;
import com.sydalia.shared.exception.PssInternalException;
import com.sydalia.shared.util.string.EnhancedString;

import java.security.SecureRandom;

public class EncryptionHandlerAesKey extends EncryptionHandler
{
	public	static	final	String	PREFIX = "A_";
	public	String  decrypt
	(
		String		data
	)
	throws PssInternalException
	{
		try
		{
			int len = "_EncryptI3_A_".length();
			data = data.substring(len);
	
			// For data ENCRYPTION_PREFIX + "A_2_ab12", stripping leaves "2_ab12", so the sequence
			// is "2" and the cipher is "ab12".
			int realdataStart = data.indexOf('_');
	
			String sequence = data.substring(0,realdataStart);
			data = data.substring(realdataStart + 1);
	
			String keyName = "_EncryptI3_A_" + sequence + '_';
	
			EncryptionSettings settings = new EncryptionSettings();
	
			String key = settings.getEncryptionKey(keyName);
			if (key == null)
			{
				throw new InfraException(null, "encryption key (" + keyName + ") not found. This might be caused due to incomplete encryption change in the i3 installation." +
												" Make sure that the CLI command to distribution the encryption method was invoked on the i3 FocalPoint machine(" + "encrypt-distribute" + ")");
			}
	
			return new EncryptionMethodAesKey(key).decrypt(data);
		}
		catch (Throwable e)
		{
			EncryptionNotSupportedException.verifyPasswordSupported(e);
		}
		
		return null;
	}

	public	String  encrypt
	(
		String		data
	)
	throws PssInternalException
	{
		try
		{
			EncryptionSettings settings = new EncryptionSettings();
	
			String keyName = settings.getCurrentEncryption();
	
			String key = new EncryptionSettings().getEncryptionKey(keyName);
	
			String cipher = new EncryptionMethodAesKey(key).encrypt(data);
	
			// The key name already ends with an underscore, so it doubles as the marker that
			// decrypt parses.
			return keyName + cipher;
		}
		catch (Throwable e)
		{
			EncryptionNotSupportedException.verifyPasswordSupported(e);
		}
		
		return null;
	}

	public	String  generateKeyName
	(
	)
	throws PssInternalException
	{
		EncryptionSettings settings = new EncryptionSettings();

		// Rereads the settings for each number; with entries 1 and 2 present it returns the name
		// ending in 3.
		for (int i = 1;;i++)
		{
			String	name = "_EncryptI3_A_" + i + '_';

			if (settings.getEncryptionKey(name) == null)
			{
				return name;
			}
		}
	}

	public	String  generateKey
	(
	)
	throws PssInternalException
	{
		// 32 random bytes. EncryptionMethodAesKey takes the first 16 as the AES key and the next
		// 16 as the IV.
		byte[]	key = new byte[EncryptionMethodAesBuiltin.KEY_LEN];
		new SecureRandom().nextBytes(key);

		try
		{
			return EnhancedString.fromHexBytes(key);
		}
		catch (PssInternalException e)
		{
			throw new InfraException(e, "failed encoding key");
		}
	}


	public	String  getNiceName
	(
	)
	{
		return "aes-key";
	}



}
