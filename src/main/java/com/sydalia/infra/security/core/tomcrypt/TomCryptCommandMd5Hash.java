/*
 * Runs the tool's md5-file-hash action on a file; makeHash returns nothing, so any tool output is
 * left for getStdout.
 */
package com.sydalia.infra.security.core.tomcrypt;

import com.sydalia.shared.exception.PssInternalException;

public class TomCryptCommandMd5Hash extends TomCryptCommand 
{
	//=========
	// MEMBERS
	//=========
	private String m_dataFileName;
	private String m_args;
	
	//==============
	// CONSTRUCTORS
	//==============
	public TomCryptCommandMd5Hash(String a_fileName)
	{
		m_dataFileName = a_fileName;
	}
	
	//=========
	// METHODS
	//=========
	public void makeHash() throws PssInternalException
	{
		// setArgs must precede run, which reads m_args through getArgs.
		setArgs();
		run();
	}
	

	private void setArgs()
	{
		// For "a.bin" this gives "-action md5-file-hash -datafile a.bin".
		m_args = new StringBuilder().append("-action ").append("md5-file-hash").append(" ").
													append("-datafile ").append(m_dataFileName).toString();
	}
	
	//===========================
	// METHODS / INTERNAL HELPER
	//===========================	
	protected String getArgs()
	{
		return m_args;
	}
}
