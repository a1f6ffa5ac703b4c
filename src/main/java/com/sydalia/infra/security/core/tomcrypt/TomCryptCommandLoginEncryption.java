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
		m_args = new StringBuilder().append("-action ").append("login-encryption").append(" ").append("-publhex ").append(m_rsaKey.getAsHex()).append(" ")
																																		.append("-cleartext ").append(m_dataToEncrypt).append(" ")
																																		.append("-random ").append(m_random).toString();
	}
}
