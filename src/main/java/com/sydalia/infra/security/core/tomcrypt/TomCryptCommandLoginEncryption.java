/*
 * Login encryption through the tool: like hex-key RSA encryption, with an extra random value
 * passed to the tool.
 */
package com.sydalia.infra.security.core.tomcrypt;

import com.sydalia.infra.security.core.rsa.RsaPublicKey;
import com.sydalia.shared.exception.PssInternalException;

public class TomCryptCommandLoginEncryption extends TomCryptCommandEncyrptUsingHexKey
{
	//=========
	// MEMBERS
	//=========
	private String m_random;
	
	//==============
	// CONSTRUCTORS
	//==============	
	public TomCryptCommandLoginEncryption(RsaPublicKey a_rsaKey, String a_dataToEncrypt, String a_random)
	{
		super(a_rsaKey, a_dataToEncrypt);
		m_random = a_random;
	}	

	//===========================
	// METHODS / INTERNAL HELPER
	//===========================
	protected void setArgs(String a_keyFileName) throws PssInternalException
	{
		// Like the parent, ignores a_keyFileName and passes the key via getAsHex; m_random goes
		// last as -random, unquoted like the clear text.
		m_args = "-action " + "login-encryption" + " " + "-publhex " + m_rsaKey.getAsHex() + " "
																																		+ "-cleartext " + m_dataToEncrypt + " "
																																		+ "-random " + m_random;
	}
}
