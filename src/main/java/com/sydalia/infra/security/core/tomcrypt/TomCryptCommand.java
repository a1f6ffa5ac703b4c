/*
 * Base for commands that run an external tool binary with arguments supplied by subclasses,
 * failing when the tool writes to stderr. Subclasses set their argument string before calling run,
 * which joins getCommandLine and getArgs, runs the process, stores both output streams and checks
 * stderr. Callers then read the result through getStdout.
 */
package com.sydalia.infra.security.core.tomcrypt;

import com.sydalia.shared.util.command.Command;
import com.sydalia.shared.util.command.CommandDynamicBufferStdHandles;
import com.sydalia.shared.exception.InfraException;
import com.sydalia.shared.exception.PssInternalException;
import com.sydalia.shared.util.os.LocalOsDetails;

public abstract class TomCryptCommand 
{
	//=========
	// MEMBERS
	//=========
	private Command m_tomCryptCommand;
	private String m_stdout;
	private String m_stderr;
	private String m_commandLine;
	
	//===========================
	// METHODS / INTERNAL HELPER
	//===========================
	protected abstract String getArgs();
	
	protected String getCommandLine() throws PssInternalException
	{
		LocalOsDetails osDetails = new LocalOsDetails();
		String seperator = osDetails.getPathSeparator();
		// Relative to the working directory; with separator "/" and an empty binary extension this
		// gives "./infra/bin/psin_tomcrypt_test".
		String commandLine = "." + seperator + "infra" + seperator
																+ "bin" + seperator
																+ "psin_tomcrypt_test" + osDetails.getBinaryExtension();
		return commandLine;
	}
	
	protected void run() throws PssInternalException
	{	
		// getArgs is read here, so subclasses must set their arguments first; both outputs are
		// stored before checkError runs, so any stderr text becomes an exception even when stdout
		// holds a result.
		m_commandLine = getCommandLine() + " " + getArgs();
		m_tomCryptCommand = new CommandDynamicBufferStdHandles(m_commandLine);
		m_tomCryptCommand.run();
		m_stdout = m_tomCryptCommand.getStdout();
		m_stderr = m_tomCryptCommand.getStderr();
		m_tomCryptCommand.waitForCompletion();		
		checkError();
	}
	
	public String getStdout()
	{
		return m_stdout;
	}

	protected void checkError() throws PssInternalException
	{
		// Null or empty stderr counts as success; otherwise error 18007 is thrown with the stderr
		// text attached.
		if (m_stderr != null && !m_stderr.equals(""))
		{
			InfraException infraException = new InfraException(null,"error in STDERR detected");
			infraException.setErrorNumber(18007);
			infraException.setParameter("stderr", m_stderr);
			// the arguments may hold keys or clear text, so only the executable is logged
			infraException.addLogAdditionalParameter("command line is: " + getCommandLine());
			throw infraException;		
		}
	}
}
