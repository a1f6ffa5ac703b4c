package com.sydalia.infra.security.core.tomcrypt;

import com.sydalia.infra.security.core.rsa.RsaPrivateKey;

public class TomCryptCommandDecryptFromFile extends TomCryptCommandDecrypt
{
	//=========
	// MEMBERS
	//=========
	private String m_targetFileName;
	
	//==============
	// CONSTRUCTORS
	//==============
	public TomCryptCommandDecryptFromFile(RsaPrivateKey a_privateKey, String a_encryptedTextFileName)
	{
		super(a_privateKey, a_encryptedTextFileName);
		m_targetFileName = null;
	}
	
	public TomCryptCommandDecryptFromFile(RsaPrivateKey a_privateKey, String a_encryptedTextFileName, String a_targetFileName)
	{
		super(a_privateKey, a_encryptedTextFileName);
		m_targetFileName = a_targetFileName;
	}
	
	//===========================
	// METHODS / INTERNAL HELPER
	//===========================	
	protected void setArgs(String a_keyFileName)
	{	
			m_args = new StringBuilder().append("-action ").append("rsa-decrypt").append(" ").append("-privfile ").append(a_keyFileName).append(" ")
																																		.append("-encrypted-text-file ").append(m_encryptedData).toString();
			if (m_targetFileName!= null)
			{
				m_args = new StringBuilder().append(m_args).append(" ").append("-cipher ").append(m_targetFileName).toString();
			}
	}	
}
