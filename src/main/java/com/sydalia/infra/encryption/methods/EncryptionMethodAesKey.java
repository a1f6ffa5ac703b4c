/*
 * Uses the same AES scheme as EncryptionMethodAesBuiltin, but takes the key and IV from a hex key
 * string instead of the fixed pattern.
 */
package com.sydalia.infra.encryption.methods;

import com.sydalia.shared.exception.InfraException;
import com.sydalia.shared.exception.PssInternalException;
import com.sydalia.shared.util.string.EnhancedString;

public class EncryptionMethodAesKey extends EncryptionMethodAesBuiltin
{
	public EncryptionMethodAesKey
	(
		String			key
	)
	throws PssInternalException
	{
		initializeKey(key);
	}

	private void  initializeKey
	(
		String				key
	)
	throws PssInternalException
	{
		byte[] input;

		try
		{
			input = new EnhancedString(key).toHexBytes();
		}
		catch (PssInternalException e)
		{
			throw new InfraException(e, "failed encoding key");
		}

	    // The superclass constructor has already filled both arrays, and these copies overwrite
	    // them. The decoded key needs at least 32 bytes, otherwise arraycopy throws an unwrapped
	    // IndexOutOfBoundsException.
	    System.arraycopy(input,0,m_key,0,m_key.length);
	    System.arraycopy(input,m_key.length,m_iv,0,m_iv.length);

		return;
	}
}
