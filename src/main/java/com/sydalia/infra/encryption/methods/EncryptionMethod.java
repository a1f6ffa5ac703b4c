/*
 * Base for the string ciphers that handlers delegate to; each pairs an encrypt with the decrypt
 * that reverses it.
 */
package com.sydalia.infra.encryption.methods;

import com.sydalia.shared.exception.PssInternalException;

public abstract class EncryptionMethod
{
	public abstract String  encrypt
	(
		String 		clear
	)
	throws PssInternalException;

	public abstract String  decrypt
	(
		String 		cipher
	)
	throws PssInternalException;
}
