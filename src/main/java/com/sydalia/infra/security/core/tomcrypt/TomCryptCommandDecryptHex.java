/*
 * RSA decryption of hex text passed straight on the tool's command line, with the private key
 * given as a file name.
 */
package com.sydalia.infra.security.core.tomcrypt;

import com.sydalia.infra.security.core.rsa.RsaPrivateKey;

public class TomCryptCommandDecryptHex extends TomCryptCommandDecrypt
{
	//==============
	// CONSTRUCTORS
	//==============
	public TomCryptCommandDecryptHex(RsaPrivateKey a_privateKey, String a_encryptedHexData )
	{
		super(a_privateKey, a_encryptedHexData);
	}
	
	//===========================
	// METHODS / INTERNAL HELPER
	//===========================	
	protected void setArgs(String a_keyFileName)
	{	
			// The encrypted hex goes in as -encrypted-hex-text after the passed key file name.
			m_args = "-action " + "rsa-decrypt" + " " + "-privfile " + a_keyFileName + " "
																																		+ "-encrypted-hex-text " + m_encryptedData;
	}	
}
