/*
 * RSA encryption of a string where the public key goes on the command line as text from getAsHex
 * instead of as a file.
 */
package com.sydalia.infra.security.core.tomcrypt;

import com.sydalia.infra.security.core.rsa.RsaPublicKey;
import com.sydalia.shared.exception.PssInternalException;

public class TomCryptCommandEncyrptUsingHexKey extends TomCryptCommandEncyrpt 
{
	//==============
	// CONSTRUCTORS
	//==============	
	public TomCryptCommandEncyrptUsingHexKey(RsaPublicKey a_rsaKey, String a_dataToEncrypt)
	{
		super(a_rsaKey, a_dataToEncrypt);
	}	

	//===========================
	// METHODS / INTERNAL HELPER
	//===========================
	protected void setArgs(String a_keyFileName) throws PssInternalException
	{
		// a_keyFileName is not used; the key comes from m_rsaKey.getAsHex, which can throw
		// PssInternalException.
		m_args = "-action " + "rsa-encrypt" + " " + "-publhex " + m_rsaKey.getAsHex() + " "
																																		+ "-cleartext " + m_dataToEncrypt;
	}	
}
