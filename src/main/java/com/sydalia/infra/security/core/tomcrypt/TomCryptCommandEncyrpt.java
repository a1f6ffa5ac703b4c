package com.sydalia.infra.security.core.tomcrypt;

import com.sydalia.infra.security.core.rsa.RsaPublicKey;
import com.sydalia.shared.exception.PssInternalException;

/**
 * RSA encryption with a public key; the command prints the encrypted data as hex text.
 */
public abstract class TomCryptCommandEncyrpt extends TomCryptCommandUsingKey
{
	//=========
	// MEMBERS
	//=========
	protected String m_dataToEncrypt;

	//==============
	// CONSTRUCTORS
	//==============
	public TomCryptCommandEncyrpt(RsaPublicKey a_rsaKey, String a_dataToEncrypt)
	{
		super(a_rsaKey);
		m_dataToEncrypt = a_dataToEncrypt;
	}

	//=========
	// METHODS
	//=========
	public String encrypt() throws PssInternalException
	{
		run();
		return getStdout().trim();
	}
}
