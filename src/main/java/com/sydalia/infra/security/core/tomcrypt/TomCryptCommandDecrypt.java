package com.sydalia.infra.security.core.tomcrypt;

import com.sydalia.infra.security.core.rsa.RsaPrivateKey;
import com.sydalia.shared.exception.PssInternalException;

/**
 * RSA decryption with a private key; the command prints the clear text (or writes it to a target
 * file when one is given).
 */
public abstract class TomCryptCommandDecrypt extends TomCryptCommandUsingKey
{
	//=========
	// MEMBERS
	//=========
	protected String m_encryptedData;

	//==============
	// CONSTRUCTORS
	//==============
	public TomCryptCommandDecrypt(RsaPrivateKey a_privateKey, String a_encryptedData)
	{
		super(a_privateKey);
		m_encryptedData = a_encryptedData;
	}

	//=========
	// METHODS
	//=========
	public String decrypt() throws PssInternalException
	{
		run();
		return getStdout();
	}
}
