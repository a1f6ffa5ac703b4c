package com.sydalia.autodiscovery.shared.session;

import com.sydalia.autodiscovery.shared.CopyFileException;
import com.sydalia.autodiscovery.shared.SessionException;
import com.sydalia.autodiscovery.shared.TimeoutException;
import com.sydalia.autodiscovery.shared.injection.FileInjector;
import com.sydalia.autodiscovery.shared.injection.FileInjectorFactory;
import com.sydalia.autodiscovery.shared.util.ADLogger;
import com.sydalia.autodiscovery.shared.util.LRUCache;
import com.sydalia.shared.logger.Level;
import com.sydalia.shared.logger.Logger;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;

/**
 * Abstract implementation of Session. All implementing session clients related
 * methods go here.
 */
public abstract class AbstractSession
	implements Session
{
	/** A collection of useful data related to the session. */
	protected SessionContext m_sessionContext = null;

	/** The connection properties used in this session. */
	protected ConnectionProperties m_connectionProperties = null;

	/** Configuration parameters for current session. */
	protected SessionConfig m_sessionConfig = null;

	/** Session specific logger. */
	protected Logger m_sessionLogger = null;

	/** Indicates whether a severe error occurred during the session. */
	protected SessionException m_lastSevereException = null;

	/** Name of the session. */
	private String m_sessionType = null;
	
	/** Counts copy file failures on any attempt to copy any file to any host from any session. */
	private static int m_copyFailuresCounter = 0;

	/**
	 * The name of the injector chosen for this session after running the 
	 * available injectors scan to see which injector can be used for current session.
	 */
	private String m_injectorName = null;
	
	/**
	 * Keeps a map of <string1,string2> where string1 is a call timestamp and 
	 * string2 describes the copy file failure exception. A synchronized LRU cache that holds up to 5 
	 * last failure files.
	 */
	private static Map <String,String> m_lastCopyFailures = Collections.synchronizedMap(new LRUCache<String,String>(5));

	/**
	 * Creates the session.
	 * 
	 * @param properties  The properties of the connection.
	 * @param sessionType Name of the session.
	 * @param sessionConfig Configuration parameters for current session.
	 * 
	 * @throws SessionException
	 */
	protected AbstractSession(ConnectionProperties properties, String sessionType,
		SessionConfig sessionConfig) throws SessionException
	{
		// The order matters. setConnectionProperties validates and may throw first. The
		// SessionContext is built from the config, so setSessionConfig must come before it.
		// initLogger reads the host name, which has already been checked for null.
		setSessionType(sessionType);
		setConnectionProperties(properties);
		setSessionConfig(sessionConfig);
		m_sessionContext = new SessionContext(getSessionConfig());
		initLogger(properties);
	}

	
	//*********************************************************************************//
	//					   Implemented by this class methods start					   //
	//*********************************************************************************//
	/**
	 * See the interface for method description.
	 * 
	 * @see Session#getSessionType()
	 */
	public String getSessionType()
	{
		return m_sessionType;
	}

	/**
	 * Sets the session type.
	 * 
	 * @param type The type of the session
	 */
	private void setSessionType(String type)
	{
		m_sessionType = type;
	}

	/**
	 * Sets the name of the injector chosen for this session after running the 
	 * available injectors scan to see which injector can be used for current session.
	 * 
	 * @param injectorName The name of the injector chosen for this session
	 */
	private void setInjectorType(String injectorName)
	{
		m_injectorName = injectorName;
	}

	/**
	 * See the interface for method description.
	 * 
	 * @see Session#getInjectorName()
	 */
	public String getInjectorName()
	{
		return m_injectorName;
	}
	
	/**
	 * set the configuration parameters object.
	 * 
	 * @param sessionConfig SessionConfig
	 */
	private void setSessionConfig(SessionConfig sessionConfig)
	{
		m_sessionConfig = sessionConfig;
	}

	/**
	 * See the interface for method description.
	 * 
	 * @see Session#getSessionConfig()
	 */
	public SessionConfig getSessionConfig()
	{
		return m_sessionConfig;
	}

	/**
	 * See the interface for method description.
	 * <p>
	 * Runs the command without any command input, writing the results to the given output stream.
	 */
	public void runCommand(String command, long timeout, OutputStream resultOutputStream)
		throws SessionException, TimeoutException
	{
		runCommand(command, null, timeout, resultOutputStream);
	}

	/**
	 * See the interface for method description.
	 * 
	 * @see Session#runCommand(java.lang.String,
	 * long, java.lang.StringBuffer)
	 */
	public void runCommand(String command, long timeout, StringBuffer resultStringBuffer)
		throws SessionException, TimeoutException
	{
		runCommand(command, null, timeout, resultStringBuffer);
	}

	/**
	 * See the interface for method description.
	 * 
	 * @see Session#runCommand(java.lang.String,
	 * java.io.InputStream, long, java.lang.StringBuffer)
	 */
	public void runCommand(String command, InputStream commandInputStream, long timeout,
		StringBuffer resultStringBuffer) throws SessionException, TimeoutException
	{
		ByteArrayOutputStream baos = new ByteArrayOutputStream();

		runCommand(command, commandInputStream, timeout, baos);

		try
		{
			if (resultStringBuffer != null)
			{
				// The bytes are decoded with the session's configured encoding, and an unsupported
				// encoding becomes SessionException status 1. With a null buffer the command still
				// runs, but its output is dropped.
				resultStringBuffer.append(baos.toString(getSessionConfig().getEncoding()));
			}
		}
		catch (UnsupportedEncodingException e)
		{
			throw new SessionException(
				"Unable to transform command OutputStream to StringBuffer due to unsupported encoding exception for encoding:"
					+ getSessionConfig().getEncoding(),
				1,
				e);
		}

	}

	/**
	 * See the interface for method description.
	 * 
	 * @see Session#runCommand(java.lang.String,
	 * java.io.InputStream, long)
	 */
	public void runCommand(String command, InputStream commandInputStream, long timeout)
		throws SessionException, TimeoutException
	{
		runCommand(command, commandInputStream, timeout, (OutputStream) null);
	}

	/**
	 * 
	 * See the interface for method description.
	 * 
	 * @see Session#runCommand(Command,
	 * java.util.Properties, java.lang.String, long)
	 */
	public String runCommand(Command command, Properties envp, String workingDir, long timeout)
		throws SessionException, TimeoutException
	{
		ByteArrayOutputStream baos = new ByteArrayOutputStream();

		runCommand(command, envp, workingDir, timeout, baos);

		// Unlike the StringBuffer overload, this decodes with the platform default charset, not
		// the session encoding.
		return baos.toString();
	}

	/**
	 * See the interface for method description.
	 * 
	 * @see Session#copyFile(java.lang.String,
	 * java.lang.String, boolean)
	 */
	public void copyFile(String sourceFile, String targetDir, boolean isAscii)
		throws SessionException
	{
		try
		{
			// This passes -1 as the timeout. A TimeoutException that still arrives is wrapped as
			// SessionException status 4, so this overload declares only SessionException.
			copyFile(sourceFile, targetDir, isAscii, -1);
		}
		catch (TimeoutException e)
		{
			throw new SessionException("Timeout exception was thrown even that no timeout arugment was specified",
				4,
				e);
		}
	}

	/**
	 * See the interface for method description.
	 * 
	 * @see Session#copyFile(java.lang.String,
	 * java.lang.String, boolean, long)
	 */
	public void copyFile(String sourceFile, String targetDir, boolean isAscii, long timeout)
		throws SessionException, TimeoutException
	{
		//For slow net time it
		long startTime = System.currentTimeMillis();

		// Defines the copy file parameters and sets the booleans to false
		FileInjector injector = null;
		boolean injectionSuccess = false;
		CopyFileException lastCopyException = null;
		String hostName = getConnectionProperties().getHostName();
		Integer serverId = getConnectionProperties().getServerId();
		boolean enforceSecuredSession = m_connectionProperties.getEnforceSecuredSession();

		// Get a list of injectors that are alive and work good for the this host
		List<String> injectorsList = getSessionConfig().getAvailableFileInjectors(
			m_sessionType, serverId, hostName, enforceSecuredSession);
		String injectorClassName = "";

		// Loop over the available injectors until successfully copied the file
		Iterator<String> iter = injectorsList.iterator();
		// Injectors are tried in list order, and the first success ends the loop. An injector that
		// cannot be created records its exception, and the loop moves on. An empty list goes
		// straight to failure with lastCopyException still null. The SessionException then has a
		// null cause, and the stored failure text ends in "null".
		while (iter.hasNext())
		{
			// This is reset on each pass, so a failed creation cannot leave the previous, already
			// closed injector to be used.
			injector = null;
			try
			{
				// Create the injector
				injectorClassName = iter.next();
				injector = FileInjectorFactory.createFileInjector(this, injectorClassName);
			}
			catch (CopyFileException ex)
			{
				lastCopyException = ex;
			}

			// If succeeded creating the injector, inject the file
			if (injector != null)
			{
				try
				{
					// Inject the file
					injector.injectFile(sourceFile, targetDir, isAscii, timeout);
					// The flag is set as soon as injectFile returns, before the choice is cached
					// for the host.
					injectionSuccess = true;
					// Set the chosen injector for this
					// host on the transport manager.
					HostsTransportCache.setChosenInjectorForHost(
						serverId,
						hostName,
						injectorClassName);

					ADLogger.sharedlogger.log(
						Level.FINER,
						ADLogger.NO_RESOURCE,
						"Successfully injected file " + sourceFile + " using injector " + injectorClassName,
						null);

					// Since a copy file attempt was succesfull, get the injector
					// name and store it in the session context, so we will be able to
					// print it to the user.
					String injectorName = injector.getInjectorNiceName();
					// Update the session type with the actual injector that is
					// being used.
					setInjectorType(injectorName);
					// The file was copied, no need to try other injectors
					break;
				}
				catch (CopyFileException ex)
				{
					lastCopyException = ex;

					ADLogger.sharedlogger.log(
						Level.WARNING,
						"1005002",
						new Object[]
						{
							getClass().getName(),
							sourceFile,
							targetDir,
							hostName,
							ex.getCause()}, ex);

					// If space issues, no sense to trying another injector
					if (ex.getExceptionStatus() == 17)
					{
						// Breaking here still runs the finally block, so this injector is closed
						// before the loop is left.
						break;
					}
				}
				finally
				{
					try
					{
						// Every injector that was created is closed after its attempt, whether it
						// succeeded or failed, and also when the loop breaks. A close error is
						// logged at FINE and never replaces the copy result.
						injector.close();
					}
					catch (Exception e)
					{
						// Injector's close method should never go wrong, but is caught here
						// exception because is important to
						// perform the copy file operation and not to fail on a side issue of closing
						// it.
						ADLogger.sharedlogger.log(
							Level.FINE,
							"Failed to close injector " + injectorClassName + " to host " + hostName,
							e);
					}
				}
			}
		}

		// If failed, notify the user that copying failed.
		if (!injectionSuccess)
		{
			// Keeps a track of failures in copy files.
			synchronized (AbstractSession.class)
			{
				m_copyFailuresCounter++;
			}
			//Saves the last copy failures exception per hostname so it 
			//might be printed later.
			m_lastCopyFailures.put
				(
					"Exception thrown at "+new Date(), 
					"Target Host: " + hostName + 
					". Unable to inject file " + sourceFile +" to "+
					targetDir+" due to the following exception: "+String.valueOf(lastCopyException)
				);
			
			// The cause is the last recorded CopyFileException, from creating or injecting with
			// the last injector tried; earlier ones appear only in the WARNING log. The failure
			// map key uses Date.toString, which has second resolution, so two failures in the same
			// second share a key and the later one replaces the earlier.
			throw new SessionException("Unable to inject file " + sourceFile + " to " + targetDir + " on host "
				+ hostName, 5, lastCopyException);
		}
		// At this point, copy file should be over successfully
		long duration = System.currentTimeMillis() - startTime;

		// injector is non-null here: the loop only breaks toward this line after a success, and
		// the failure path threw above.
		ADLogger.performanceLogger.log(
			Level.FINE,
			"1005026",
			new Object[]
			{
				injector.getClass().getName(),
				"Copy file " + sourceFile + " to " + hostName + " (target dir): " + targetDir,
				String.valueOf(duration)}, null);
	}

	/**
	 * See the interface for method description.
	 * 
	 * @see Session#getConnectionProperties()
	 */
	public ConnectionProperties getConnectionProperties()
	{
		return m_connectionProperties;
	}

	/**
	 * Sets the connection properties that were used to create this session.
	 * 
	 * @param connectionProperties The connection properties.
	 * @throws SessionException
	 */
	private void setConnectionProperties(ConnectionProperties connectionProperties)
		throws SessionException
	{
		m_connectionProperties = connectionProperties;
		
		// Host name, OS type, password and user must all be non-null. They are checked in this
		// order, and the first null throws status 6. The field is already assigned when a check
		// throws, and empty strings pass.
		if (m_connectionProperties.getHostName() == null)
		{
			throw new SessionException("Unable to get host name (null) in order to establish session", 6);
		}
		if (m_connectionProperties.getHostOSType() == null)
		{
			throw new SessionException("Unable to get host type (null) in order to establish session", 6);
		}
		if (m_connectionProperties.getPassword() == null)
		{
			throw new SessionException("Unable to get user password (null) in order to establish session", 6);
		}
		if (m_connectionProperties.getUser() == null)
		{
			throw new SessionException("Unable to get user name (null) in order to establish session", 6);
		}
			
	}
	
	/** 
	 *  @see Session#hasSevereErrorOccurred()
	 */
	public boolean hasSevereErrorOccurred()
	{
		// Severity is recorded only as a stored exception; passing null to setSevereErorrOccured
		// clears it.
		return m_lastSevereException != null;
	}
	
	/** 
	 *  @see Session#setSevereErorrOccured(SessionException)
	 */
	public void setSevereErorrOccured(SessionException error)
	{
		m_lastSevereException = error;
	}

	/**
	 * See the interface for method description.
	 * 
	 * @see Session#connectAndLogin()
	 */
	public void connectAndLogin() throws SessionException
	{
		// connect, login and postLogin run in this fixed order; the first exception skips the
		// rest.
		connect();
		login();
		postLogin();
	}

	/**
	 * See the interface for method description.
	 */
	public String toString()
	{
		StringBuffer res = new StringBuffer();
		res.append(getSessionType());
		res.append(":");
		res.append(m_connectionProperties.toString());
		res.append(m_sessionContext.toString());
		res.append("\n");
		return res.toString();
	}

	/**
	 * See the interface for method description.
	 */
	public String getLineSeparetor()
	{
		// This is the local JVM's separator, whatever the remote host's OS is.
		return System.getProperty("line.separator");
	}

	//*********************************************************************************//
	//					   Implemented by this class methods end					   //
	//*********************************************************************************//

	public void initLogger(ConnectionProperties properties)
	{
		// Get a new session related logger
		m_sessionLogger = ADLogger.getSessionLoggerByName("session_" + properties.getHostName());
	}

	//*********************************************************************************//
	//					 Un-implemented by this class methods start                    //
	//*********************************************************************************//	

	/**
	 * Attempts to authenticate the session with the host which the session was open to. Should not try an injector,
	 * should authenticate a direct connection. Should throw exceptions when errors occured.
	 * <p>
	 * Most often this method will use the connection properties(user name, password) for performing the login.
	 * 
	 * @throws SessionException
	 */
	protected abstract void login() throws SessionException;

	/**
	 * Attempts to open the session to the host. Should not try an injector, should open a direct connection. Should
	 * throw exceptions when errors occured.
	 * 
	 * This method is extracted here since some protocols (like rsh) have no such notion... host and user name and
	 * password are all specified in the command line.
	 * 
	 * @throws SessionException
	 */
	protected abstract void connect() throws SessionException;

	/**
	 * Should be implemented by sessions that have code that should run after a successful login. For instance, in ssh,
	 * invoking a shell after the login.
	 * <p>
	 * This call is usually a session type spacific call or not needed for some session types.
	 * <p>
	 * 
	 * @throws SessionException
	 */
	protected abstract void postLogin() throws SessionException;

	/**
	 * See the interface for method description.
	 */
	public abstract boolean isConnected();

	/**
	 * See the interface for method description.
	 * 
	 * @see Session#close()
	 */
	public abstract void close() throws SessionException;

	// For the next 2 commands - see the interface

	/**
	 * @see Session#runCommand(java.lang.String,
	 * java.io.InputStream, long, java.io.OutputStream)
	 */
	public abstract void runCommand(String command, InputStream commandInputStream,
		long timeout, OutputStream resultOutputStream) throws SessionException, TimeoutException;

	/**
	 * @see Session#runCommand(Command,
	 * java.util.Properties, java.lang.String, long, java.io.OutputStream)
	 */
	public abstract void runCommand(Command command, Properties envp, String workingDir,
		long timeout, OutputStream resultOutputStream) throws SessionException, TimeoutException;
	
	

	//*********************************************************************************//
	//					 Un-implemented by this class methods end                      //
	//*********************************************************************************//	
	

	/**
	 * Gets the number of copy failures on any attempt to copy any file to any host from any session.
	 * 
	 * @return The copy failures counter
	 */
	public static int getCopyFailuresCounter()
	{
		// The counter is static, so it is shared by every session in the JVM; nothing here resets
		// it.
		return m_copyFailuresCounter;
	}

	/**
	 * Gets the last LRU (5) copy failures.
	 * 
	 * @return Map <string,string> of the last copy failures. 
	 */
	public static synchronized Map <String,String> getLastCopyFailures()
	{
		// First copy the map to a new map
		Map <String,String> newMap = new HashMap<String,String>();
		// To prevent a concurrent modification exception on this function caller thread
		synchronized (m_lastCopyFailures)
		{
			newMap.putAll(m_lastCopyFailures);
		}
		// This returns a detached HashMap snapshot, so callers can iterate it while other threads
		// record new failures. Changes to it do not reach the cache.
		return newMap;
	}

	//*********************************************************************************//
	//					   Implemented by this class methods end					   //
	//*********************************************************************************//



	//*****************************************************************************************//
	//                         Implemented by this class helper methods start         		   //
	//*****************************************************************************************//	
	
	/**
	 * See the interface for method description.
	 */
	public boolean checkProgramExists(String programName) throws SessionException, TimeoutException
	{
		// Defines and initializes the result buffer, the syntax and the finally returned accumulated result
		StringBuffer resultSB = new StringBuffer();
		boolean res = false;
		// Prints programName=<paths found by whereis and which>EMTPY, so "programName=EMTPY"
		// in the output means that neither whereis nor which found the program.
		runCommand("echo " + programName + "=`whereis " + programName + " | grep /; which "
			+ programName + " | grep /`EMTPY", 15000, resultSB);
		// A program counts as found when neither marker appears and the output is non-empty. For
		// example, "java=/usr/bin/javaEMTPY" does not contain "java=EMTPY", so java exists.
		// "java=EMTPY" means neither whereis nor which found it.
		res = ((resultSB.indexOf(programName + "=EMTPY") == -1) &&
		// If unix not exists this output is returned
		(resultSB.indexOf("no " + programName) == -1) && resultSB.length() > 0);
		// Add a console trace on the command result.
		String hostName = getConnectionProperties().getHostName();
		if(res == true){
			// Some trace to console
			Object[] resourceArgs =
			new Object[]
			{
				programName,
				hostName,
				resultSB,
				"exists"};
			ADLogger.sharedlogger.log(Level.CONFIG, "1005033", resourceArgs);
		}
		else{
			Object[] resourceArgs =
			new Object[]
			{
				programName,
				hostName,
				resultSB,
				"does not exist"};
			ADLogger.sharedlogger.log(Level.CONFIG, "1005033", resourceArgs);
		}
		return res;
	}

	/**
	 * See the interface for method description.
	 */
	public boolean isDirectoryExists(String targetDir) throws SessionException
	{
		// Defines and initializes the output parameters
		boolean rc = false;
		StringBuffer resultSB = new StringBuffer();
		// Defines the command							 
		String command =
			"test -d " + targetDir + "; echo exists=$?;"
				+ "test -w "
				+ targetDir
				+ "; echo writable=$?;"
				+ "test -r "
				+ targetDir
				+ "; echo readable=$?";

		try
		{
			// The output has the form "exists=0 writable=1 readable=0"; only the exists value is
			// examined, and the other two are ignored. A timeout is logged and gives false, while
			// a SessionException propagates.
			runCommand(command, getSessionConfig().getInjectionRunCommandTimeout(), resultSB);
			// Only an exists=1 in the output means that the dir does not exist
			rc = resultSB.indexOf("exists=1") <= -1;
			// Add a trace to the file
			if (rc) {
				ADLogger.sharedlogger.log(
					Level.FINER,
					ADLogger.NO_RESOURCE,
					"Directory "+targetDir+" exists on server ",
					null);
			}
			else {
				ADLogger.sharedlogger.log(
					Level.FINER,
					ADLogger.NO_RESOURCE,
					"Directory "+targetDir+" does not exists on server ",
					null);
			}
		}
		catch (TimeoutException ex)
		{
			//Log it
			ADLogger.sharedlogger.log(Level.WARNING, "1005017", new Object[]
			{
				targetDir,},
				ex);
		}
		return rc;
	}
	
	/**
	 * Creates a directory on the file system.
	 * 
	 * @param directory The directory to create.
	 * 
	 * @throws SessionException
	 * @throws TimeoutException
	 */
	public void createDirectory(String directory) throws SessionException, TimeoutException
	{
		// Create the output result buffer and command
		StringBuffer resultSB = new StringBuffer();
		runCommand(getDirCreateCommand() + " " + directory, 15000, resultSB);
		// Any captured output counts as failure; the only success is a create command that prints
		// nothing. It is reported with status 11 under the same resource key the SFTP injector
		// uses for a failed directory creation.
		if (resultSB.length() > 0)
		{
			Object[] resourceArgs =
				new Object[]
				{
					directory,
					m_connectionProperties.getHostName(),
					this.getClass().getName(),
					"Expected empty resultBuffer from runCommand but was: " + resultSB};
			ADLogger.sharedlogger.log(Level.SEVERE, "1005004", resourceArgs);
			throw new SessionException("1005004", resourceArgs,11);
		}
	}

	/**
	 * Returns the command used to create directory.
	 * <p>
	 * This will differ on different implementations (Windows/UNIX)
	 * 
	 * @return String   The make directory command.
	 */
	protected abstract String getDirCreateCommand();

	
	//*****************************************************************************************//
	//                         Implemented by this class helper methods end          		   //
	//*****************************************************************************************//	
}
