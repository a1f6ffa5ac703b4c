/*
 * Abstract connection to one remote host through a Session. The constructor opens the session on a
 * separate timed thread and keeps it. Command running, file transfer and free all go through that
 * session, and each wraps failures in an InfraException that carries an error number and the host.
 * Subclasses pass their OS type string to the constructor and implement platform detection and the
 * free-space worker. free closes the session on another timed thread and then sets it to null,
 * after which isClosed reports true.
 */
package com.sydalia.infra.transport;

import com.sydalia.autodiscovery.shared.SessionException;
import com.sydalia.autodiscovery.shared.session.Session;
import com.sydalia.infra.setup.core.types.os.types.OsType;
import com.sydalia.shared.exception.InfraException;
import com.sydalia.shared.exception.PssInternalException;
import com.sydalia.shared.util.string.EnhancedString;

import java.io.InputStream;

/***************************************************************************************************/
/***************************************************************************************************/
public abstract class ServerConnection
{
	//===========================================================================
	// class data members
	//===========================================================================
	public static final int ERROR_LOGIN = 11565;
	/**
	 * Also bounds the threads that create and close the session, not only the default command and
	 * transfer calls.
	 */
	public static final long DEFAULT_TIMEOUT = 60000;	// 60 seconds
	
	
   //===========================================================================
	// members
	//===========================================================================
	private String m_host;
	/**
	 * Null after a successful free. isClosed tests for that.
	 */
	private Session m_session;
	
	/**
	 * Subclasses return the platform either by probing the host or as a fixed type.
	 */
	abstract public OsType getPlatformOs() throws PssInternalException;
	
	abstract public long getFreeSpaceKbWorker(String folder) throws PssInternalException;
	/**
	 * Wraps any failure of the worker. The server, folder and message parameters are added only
	 * when setErrorNumberIfNotSet reports that it assigned 17534, so an error number already
	 * present is kept.
	 */
	public long getFreeSpaceKb(String folder) throws PssInternalException
	{
		try
		{
			return getFreeSpaceKbWorker(folder);
		}
		catch(Exception e)
		{
			InfraException transportException = new InfraException(e, "failed getting free space");
			
			if(transportException.setErrorNumberIfNotSet(17534))
			{
				transportException.setParameter("server", m_host);
				transportException.setParameter("folder", folder);
				transportException.setParameter("internal", e.getMessage());
			}
			
			throw transportException;
		}	
	}
	
	public long getFreeSpaceMb(String folder) throws PssInternalException
	{
		// Integer division truncates: 2047 KB gives 1 MB.
		return getFreeSpaceKb(folder) / 1024;
	}

	//===========================================================================
	// constructor
	//===========================================================================
	public ServerConnection (Integer serverId, String osType, String host, String user, String password, boolean enforceSecuredSession, boolean useWindowsCpp) throws PssInternalException
	{
		// Stored before the session is created, so the failure message below can name the host.
		m_host = host;
		
		try
		{
			//
			// create session in another thread
			//
			ServerConnectionSafeTimeoutThreadCreate thread = new ServerConnectionSafeTimeoutThreadCreate(serverId, osType, host, user, password, enforceSecuredSession, useWindowsCpp);
			
			// getSession blocks until the creating thread completes or the default timeout passes.
			m_session = thread.getSession();
		}
		catch (Exception e)
		{
			InfraException transportException = new InfraException(e, "failed creating session for " + m_host);
			// 11564 is the general creation error. It is replaced by ERROR_LOGIN when the session
			// reports status 3.
			transportException.setErrorNumber(11564);
			transportException.setParameter("server", host);
			
			if(e instanceof SessionException)
			{
				SessionException sessionException = (SessionException) e;
				
				// authentication failure
				if(sessionException.getExceptionStatus() == 3)
				{
					transportException.setErrorNumber(ERROR_LOGIN);
				}
			}
			
			//
			// throw
			//
			throw transportException;
		}
	}
	
	//===========================================================================
	// runCommand
	//===========================================================================
	public String runCommand(String command) throws PssInternalException
	{
		// Uses DEFAULT_TIMEOUT for the command.
		return runCommand(command, DEFAULT_TIMEOUT);
	}
	
	public String runCommand(String command, long timeout)  throws PssInternalException
	{
		//
		// init output buffer
		//
		StringBuffer buffer = new StringBuffer();
		
		//
		// run
		//
		try
		{
			TransportLogger.getLogger().finer("running command (" + command + ") on host (" + m_host + ")");
			// The session appends the command's output to the buffer, and it is returned as text
			// after the call.
			m_session.runCommand(command, timeout, buffer);
		}
		catch(Exception e)
		{
			// Unlike the input-stream overload, this wrap sets no error number or parameters.
			throw new InfraException(e, "failed runnning command (" + command + ") on " + m_host);
		}
		
		//
		// parse result
		//
		String result = buffer.toString();
		// The full output is logged at fine level, after the command line was logged at finer
		// level.
		TransportLogger.getLogger().fine("running command (" + command + ") on host (" + m_host + ") result is(" + result + ")");
		
		//
		// done
		//
		return result;
	}

	//===========================================================================
	// runCommand
	//===========================================================================
	public String runCommand(String command, InputStream inputStream, long timeout)  throws PssInternalException
	{
		//
		// init output buffer
		//
		StringBuffer buffer = new StringBuffer();
		
		//
		// run
		//
		try
		{
			TransportLogger.getLogger().finer("running command (" + command + ") on host (" + m_host + ")");
			// The input stream is passed to the session together with the command.
			m_session.runCommand(command,inputStream, timeout, buffer);
		}
		catch(Exception e)
		{
			InfraException transportException = new InfraException(e, "failed runnning command (" + command + ") on " + m_host);
			
			// Parameters are added only when 17608 is newly assigned, as in getFreeSpaceKb.
			if(transportException.setErrorNumberIfNotSet(17608))
			{
				transportException.setParameter("host", m_host);
				transportException.setParameter("command", command);
				transportException.setParameter("internal", e.getMessage());
			}
			
			throw transportException;
		}
		
		//
		// parse result
		//
		String result = buffer.toString();
		TransportLogger.getLogger().fine("running command (" + command + ") on host (" + m_host + ") result is(" + result + ")");
		
		//
		// done
		//
		return result;
	}

	//===========================================================================
	// runCommandNoOutput
	//===========================================================================
	public void runCommandNoOutput(String command)  throws PssInternalException
	{
		// Uses DEFAULT_TIMEOUT for the command.
		runCommandNoOutput(command, DEFAULT_TIMEOUT);
	}
	
	public void runCommandNoOutput(String command, long timeout)  throws PssInternalException
	{
		//
		// run command
		//
  		String result = runCommand(command, timeout);
  		
  		//
  		// check
  		//
  		if(result == null || result.length() == 0)
  			return;
  		
  		//
  		// error
  		//
  		InfraException e = new InfraException(null, "error from command");
  		// Any non-empty output counts as failure, and that output becomes the error parameter.
  		e.setParameter("server", m_host);
  		e.setParameter("command", command);
  		e.setParameter("error", result);
		
  		// The check is case-insensitive: "Permission denied" yields 17597, while "No such file"
  		// yields 17598.
  		if(EnhancedString.lower(result).indexOf("permission") == -1)
  			e.setErrorNumber(17598);
  		else
  			e.setErrorNumber(17597);
		
  		//
  		// throw
  		//
  		throw e;
	}
	
	//===========================================================================
	// transferFile
	//===========================================================================
	public void transferFile(String sourceFileName, String targetFolder) throws PssInternalException
	{
		// Uses DEFAULT_TIMEOUT for the transfer.
		transferFile(sourceFileName, targetFolder, ServerConnection.DEFAULT_TIMEOUT);
	}
	
	public void transferFile(String sourceFileName, String targetFolder, long timeout) throws PssInternalException
	{
		//
		// empty target folder to current
		//
		if(targetFolder == null)
			targetFolder = "./";
		
		//
		// transfer the file 
		//
		try
		{
			// A null target folder was replaced with "./" above, so the file goes to the current
			// folder.
			m_session.copyFile(sourceFileName, targetFolder, false, timeout);
		}
		catch(Exception e)	
		{
			InfraException transportException = new InfraException(e, "failed transferring file");
			// Every transfer failure gets 17699, replacing any number the cause carried.
			transportException.setErrorNumber(17699);
			transportException.setParameter("file", sourceFileName);
			transportException.setParameter("folder", targetFolder);
			transportException.setParameter("server", m_host);
			
			throw transportException;
		}
			
		//
		// done
		//
		return;
	}
	
	//=========================================================================
	// free
	//=========================================================================
	public void free() throws PssInternalException
	{
		try
		{
			// Closing starts in the thread's constructor. free() on it does nothing more.
			ServerConnectionSafeTimeoutThreadFree thread = new ServerConnectionSafeTimeoutThreadFree(m_session, m_host);
			thread.free();
			
			// Reached only if creating the free thread did not throw. Otherwise the session is
			// kept and isClosed stays false.
			m_session = null;
		}
		catch(Exception e)
		{
			throw new InfraException(e, "failed closing session on " + m_host);
		}
	}
	
	//=========================================================================
	// isClosed
	//=========================================================================
	public boolean isClosed()
	{
		// Only the null session marks the connection as closed. No remote state is checked.
		if(m_session == null)
			return true;
		
		return false;
	}
}
/***************************************************************************************************/
/***************************************************************************************************/
