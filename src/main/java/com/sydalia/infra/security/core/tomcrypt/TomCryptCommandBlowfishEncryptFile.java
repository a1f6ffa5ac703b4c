/*
 * Runs the tool's blowfish-encrypt-rsa-file action on a file with a given key, asking it to write
 * the result to a target file.
 */
package com.sydalia.infra.security.core.tomcrypt;

import com.sydalia.shared.exception.PssInternalException;

public class TomCryptCommandBlowfishEncryptFile extends TomCryptCommand 
{
	//=========
	// MEMBERS
	//=========
	private String m_fileName;
	private String m_targetFileName;
	private String m_key;
	private String m_args;	
	
	//==============
	// CONSTRUCTORS
	//==============
	public TomCryptCommandBlowfishEncryptFile(String a_privateFileName, String a_targetFileName, String a_key)
	{
		m_fileName = a_privateFileName;
		m_targetFileName = a_targetFileName;
		m_key = a_key;
	}
	
	//=========
	// METHODS
	//=========
	public void encrypt() throws PssInternalException
	{
		// setArgs must come before run, since run reads m_args through getArgs.
		setArgs();
		run();
	}
	
	private void setArgs()
	{
		// For file "k.rsa", key "s" and target "k.enc" the arguments are: -action
		// blowfish-encrypt-rsa-file -privfile k.rsa -key "s" -cipher k.enc; only the key is
		// quoted.
		m_args = "-action " + "blowfish-encrypt-rsa-file" + " " + "-privfile " + m_fileName + " "
										+ "-key " + "\"" + m_key + "\"" + " "
										+ "-cipher " + m_targetFileName;						
	}	

	//===========================
	// METHODS / INTERNAL HELPER
	//===========================
	protected String getArgs()
	{
		return m_args;
	}	
	
}
