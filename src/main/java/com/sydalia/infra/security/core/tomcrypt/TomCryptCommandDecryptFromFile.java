/*
 * RSA decryption of data held in a file, returning the result or, when a target name is given,
 * asking the tool to write it to that file.
 */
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
		// A null target makes setArgs leave out the -cipher argument.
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
			// Builds the rsa-decrypt arguments from the passed key file name and m_encryptedData,
			// which here is a file path; with target "out.txt", " -cipher out.txt" is appended.
			m_args = "-action " + "rsa-decrypt" + " " + "-privfile " + a_keyFileName + " "
																																		+ "-encrypted-text-file " + m_encryptedData;
			if (m_targetFileName!= null)
			{
				m_args = m_args + " " + "-cipher " + m_targetFileName;
			}
	}	
}
