/*
 * Encrypts with EncryptionMethodAesBuiltin and marks the result with
 * FactoryEncryptionHandler.ENCRYPTION_PREFIX plus PREFIX, so the factory can route it back here.
 * Its settings entry has a fixed name and an empty key, because the method supplies its own key.
 */
package com.sydalia.infra.encryption.handlers;

import com.sydalia.infra.encryption.EncryptionNotSupportedException;
import com.sydalia.infra.encryption.methods.EncryptionMethodAesBuiltin;
import com.sydalia.shared.exception.PssInternalException;

public class EncryptionHandlerAesBuiltin extends EncryptionHandler
{
	public	static	final	String	PREFIX = "M_";

	public	String  decrypt
	(
		String		data
	)
	throws PssInternalException
	{
		try
		{
			// Removes the 13-character marker that encrypt prepends. Any failure, including input
			// shorter than that, goes to verifyPasswordSupported, which always throws.
			int len = "_EncryptI3_M_".length();
			data = data.substring(len);
			return new EncryptionMethodAesBuiltin().decrypt(data);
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
			String cipher = new EncryptionMethodAesBuiltin().encrypt(data);
			return "_EncryptI3_M_" + cipher;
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
	{
		return "_EncryptI3_M_";
	}

	public	String  generateKey
	(
	)
	{
		return "";
	}

	public String  getNiceName
	(
	)
	{
		return "aes-builtin";
	}

}
