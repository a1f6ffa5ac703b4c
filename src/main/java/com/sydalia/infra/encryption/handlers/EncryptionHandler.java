/*
 * Contract for one encryption scheme: encrypt and decrypt strings, produce the name and key for a
 * new settings entry, and give a short display name.
 */
package com.sydalia.infra.encryption.handlers;

import com.sydalia.shared.exception.PssInternalException;

public abstract class EncryptionHandler
{
	public abstract String  decrypt
	(
		String		data
	)
	throws PssInternalException;

	public abstract String  encrypt
	(
		String		data
	)
	throws PssInternalException;

	public	abstract String  generateKeyName
	(
	)
	throws PssInternalException;

	public	abstract String  generateKey
	(
	)
	throws PssInternalException;

	public abstract String  getNiceName
	(
	);

}
