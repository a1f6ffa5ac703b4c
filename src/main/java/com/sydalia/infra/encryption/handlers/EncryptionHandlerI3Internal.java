/*
 * Passes strings straight to EncryptionMethodI3Internal without adding a marker. That method's
 * output uses only the characters '@' to 'O', so it never starts with the shared prefix. The
 * factory registers this class as the default handler.
 */
package com.sydalia.infra.encryption.handlers;

import com.sydalia.infra.encryption.methods.EncryptionMethodI3Internal;
import com.sydalia.shared.exception.PssInternalException;

public class EncryptionHandlerI3Internal extends EncryptionHandler
{
	public	static	final	String	PREFIX = "X_";

	public	String  decrypt
	(
		String		data
	)
	throws PssInternalException
	{
		return new EncryptionMethodI3Internal().decrypt(data);
	}

	public	String  encrypt
	(
		String		data
	)
	throws PssInternalException
	{
		return new EncryptionMethodI3Internal().encrypt(data);
	}

	public	String  generateKeyName
	(
	)
	{
		return "_EncryptI3_X_";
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
		return "i3-internal";
	}
}
