/*
 * RSA encryption of a string given on the tool's command line, with the public key handed over as
 * a file name.
 */
package com.sydalia.infra.security.core.tomcrypt;

import com.sydalia.infra.security.core.rsa.RsaPublicKey;
import com.sydalia.shared.exception.PssInternalException;

public class TomCryptCommandEncyrptUsingFileKey extends TomCryptCommandEncyrpt
{
	//==============
	// CONSTRUCTORS
	//==============	
	public TomCryptCommandEncyrptUsingFileKey(RsaPublicKey a_rsaKey, String a_dataToEncrypt)
	{
		super(a_rsaKey, a_dataToEncrypt);
	}	

	//===========================
	// METHODS / INTERNAL HELPER
	//===========================	
	protected void setArgs(String a_keyFileName) throws PssInternalException
	{
		// The clear text is placed after -cleartext as it stands, with no quoting.
		m_args = "-action " + "rsa-encrypt" + " " + "-publfile " + a_keyFileName + " "
																																		+ "-cleartext " + m_dataToEncrypt;
	}		
}
