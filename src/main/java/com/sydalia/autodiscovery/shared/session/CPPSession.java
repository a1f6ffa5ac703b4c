/*
 * Runs commands on a Windows host by starting the local cppi executable once per call, with host,
 * user and password switches from getCommandWithSwitches. Each operation builds a cppi command
 * line and passes it to startCPPProcess, which waits on a CPPProcessWrapper thread for at most the
 * given timeout. That method turns wrapper failures into SessionException and an unfinished wait
 * into TimeoutException. The first command without a working directory creates a unique remote
 * temp folder, cached for the session, and close removes it again.
 */
package com.sydalia.autodiscovery.shared.session;

import com.sydalia.autodiscovery.shared.SessionException;
import com.sydalia.autodiscovery.shared.TimeoutException;
import com.sydalia.autodiscovery.shared.util.ADLogger;
import com.sydalia.autodiscovery.shared.util.FileUtils;
import com.sydalia.shared.logger.Level;
import com.sydalia.shared.util.string.EnhancedString;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Enumeration;
import java.util.Properties;

/**
 * Session that runs commands on a remote Windows host through the cppi executable.
 */
public class CPPSession extends AbstractSession {

	private final static String CREATE_DIR_COMMAND = "mkdir";
	
	private final static String ADT_EXISTS = "ADT_EXISTS";

	private final static String ADT_SUCCESS = "ADT_SUCCESS";
	
	/**
	 * Tells cppi the command reads from an input stream; COMMAND_SWITCH and the unquoted command
	 * follow it, giving e.g. " -is  mycmd".
	 */
	private final static String SWITCH_INPUT_STREAM = " -is ";
	
	private final static String COMMAND_SWITCH = " ";

	/**
	 * Used only by close, together with NO_WAIT_SWITCH, for the temp folder removal.
	 */
	private final static String TERMINATE_SWITCH = " -terminate ";
	
	private final static String NO_WAIT_SWITCH = " -nowait ";
	
	private final static String SWITCH_WORKING_DIR = " -wd:";
	
	/**
	 * In source this is a space then two backslashes, so host srv1 becomes \\srv1 on the command
	 * line.
	 */
	private final static String SWITCH_HOST_NAME = " \\\\";
	
	private final static String SWITCH_PASSWORD = " -p:";
	
	private final static String SWITCH_USER_NAME = " -u:";
	
	private final static String CPP_COMMAND = "products\\auto-discovery\\bin\\cppi.exe";

	/**
	 * Used alone after the credential switches to ask cppi for the user's temp folder, as in
	 * getRemoteTempFolder.
	 */
	public final static String SWITCH_TEMP_FOLDER = " -gt ";

	private final static String SWITCH_COPY_FILE = " -cp ";


	/**
	 * Null until getRemoteTempFolder first runs; afterwards the cached unique remote working
	 * folder returned by getSessionPwd.
	 */
	private String m_sessionTempFolder;
	
	/**
	 * Set together with m_sessionTempFolder, before the remote mkdir runs; close deletes the
	 * folder only when this is non-null.
	 */
	private String m_TempFolderToDelete;

	protected CPPSession(ConnectionProperties connectionProperties, SessionConfig sessionConfig) throws SessionException {
		super(connectionProperties, "cpp", sessionConfig);
	}

	/**
	 * Always true: no connection is held open, and each command starts its own cppi process.
	 */
	public boolean isConnected() {
		return true;
	}

	public void close() throws SessionException {
		//delete temp folder if created.
		if( m_TempFolderToDelete!=null ) {
			try {
				ByteArrayOutputStream baos = new ByteArrayOutputStream();
				// The inner quotes are escaped as backslash-quote so the folder path stays quoted
				// inside the outer quoted command.
				String basicCommand = wrapWithQuotes("rmdir /S /Q \\\"" + m_TempFolderToDelete + "\\\"");
				// The -nowait and -terminate switches are passed only here; startCPPProcess still
				// waits up to 30 seconds.
				String fullCommand = getCommandWithSwitches() + NO_WAIT_SWITCH + TERMINATE_SWITCH + basicCommand;
				String hostName = m_connectionProperties.getHostName();
				startCPPProcess( basicCommand, (InputStream) null, 30000, baos, fullCommand, hostName );				
				ADLogger.sharedlogger.log(Level.FINER, ADLogger.NO_RESOURCE, "result of del /s /Q" + m_TempFolderToDelete + ": " + baos.toString(), null);
			} catch (TimeoutException e) {
				Object errorParms[] = {m_TempFolderToDelete, m_connectionProperties.getHostName()};
				// Timeouts are reported with severity 4 and other session failures with severity
				// 1, both under 1005059 with the folder and host.
				throw new SessionException("1005059", errorParms, 4, e);
			} catch (SessionException e) {
				Object errorParms[] = {m_TempFolderToDelete, m_connectionProperties.getHostName()};
				throw new SessionException("1005059", errorParms, 1, e);
			}
		}
	}

	/**
	 * Rejects hosts whose OS type is exactly "unix", then checks the credentials by echoing
	 * ADT_SUCCESS and comparing the trimmed output; any other text fails with 1005057, and empty
	 * output is reported as no response.
	 */
	protected void login() throws SessionException {

		String hostName = m_connectionProperties.getHostName();

		// check that the host to login to is windows, if not raise an exception
		if (m_connectionProperties.getHostOSType().equals("unix"))
			throw new SessionException("1005058", new Object[] { hostName }, 6);

		String result = null;
		final String testLoginCommand = "echo "+ADT_SUCCESS;
		try {
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			// Called directly with a null working directory, so the login check does not create
			// the session temp folder.
			invokeCommandOnRemoteHost(testLoginCommand, null, null, 30000, baos);
			result = baos.toString().trim();
			if (!( ADT_SUCCESS.equals(result))) {
				String reason=result;
				if (reason.equals("")) reason="no response recieved";
				Object errorArgs[] = { testLoginCommand, hostName, reason };
				ADLogger.sharedlogger.log(Level.WARNING, "1005057", errorArgs);
				throw new SessionException("1005057", errorArgs, 3);
			}
		} catch (TimeoutException e) {
			Object errorArgs[] = { testLoginCommand, new Long(15000), hostName };
			ADLogger.sharedlogger.log(Level.WARNING, "1005054", errorArgs, e);
			throw new SessionException("1005054", errorArgs, 3, e);
		}

	}

	protected void connect() throws SessionException {
		//no implementation

	}

	protected void postLogin() throws SessionException {
		//no implementation
	}

	/**
	 * Passes no working directory, so runCommand0 falls back to the session temp folder.
	 */
	public void runCommand(String command, InputStream commandInputStream, long timeout, OutputStream resultOutputStream) throws SessionException,
			TimeoutException {
	    runCommand0(command, null, commandInputStream, timeout, resultOutputStream);
	}

	private void runCommand0(String command, String workingDir, InputStream commandInputStream, long timeout, OutputStream resultOutputStream) throws SessionException,
	TimeoutException {
	    // On the first such call getSessionPwd creates the remote temp folder, which can itself
	    // fail with SessionException.
	    if ( workingDir == null) {
	        workingDir = getSessionPwd();
	    }
	    
		long startTime = System.currentTimeMillis();	
		ADLogger.sharedlogger.log(Level.FINER, ADLogger.NO_RESOURCE, "going to run command:" + command + " timeout is:" +timeout, null);
		invokeCommandOnRemoteHost(command, workingDir, commandInputStream, timeout, resultOutputStream);

		ADLogger.performanceLogger.log(Level.FINER, ADLogger.NO_RESOURCE, "Running command: " + command + " execution time is: " + (System.currentTimeMillis() - startTime) + " milliseconds", null);
	}

	/**
	 * Appends the working-directory switch when one is given, then either the input-stream switch
	 * with the raw command or the command in double quotes; e.g. dir with no stream and no folder
	 * ends the line with a space and "dir".
	 */
	private void invokeCommandOnRemoteHost(String command, String workingDir, InputStream commandInputStream, long timeout, OutputStream resultOutputStream)
			throws SessionException, TimeoutException {
		String fullCommand = getCommandWithSwitches();
		String hostName = m_connectionProperties.getHostName();
		if( workingDir!=null ) {
			fullCommand = fullCommand + SWITCH_WORKING_DIR + wrapWithQuotes(workingDir);
		}
		if( commandInputStream!=null ) {
			fullCommand = fullCommand + SWITCH_INPUT_STREAM + COMMAND_SWITCH + command;
		}
		else {
			fullCommand = fullCommand + COMMAND_SWITCH + wrapWithQuotes(command);	
		}
		
		startCPPProcess(command, commandInputStream, timeout, resultOutputStream, fullCommand, hostName);
	}

	/**
	 * Starts the wrapper thread and joins it for the timeout. The finally block checks the
	 * wrapper's exception first, so a wrapper failure wins over a timeout, and then reports a
	 * wrapper still running as TimeoutException 1005054. The command argument is used only in
	 * messages, and the wrapper receives it as its no-arguments command.
	 */
	private void startCPPProcess(String command, InputStream commandInputStream, long timeout, OutputStream resultOutputStream, String fullCommand, String hostName) throws SessionException,
			TimeoutException {

		CPPProcessWrapper processThread = new CPPProcessWrapper(hostName, fullCommand, command, commandInputStream, resultOutputStream, timeout);
		processThread.start();	
		// Thread.join(0) already waits without limit and a negative value makes join throw, so
		// both map to Long.MAX_VALUE.
		long calculatedTimeout = timeout > 0 ? timeout: Long.MAX_VALUE;
		
		try {
			processThread.join(calculatedTimeout );
		} catch (InterruptedException e) {
			Object[] errorArgs = new Object[] { command, hostName };
			ADLogger.sharedlogger.log(Level.WARNING, "1005055", errorArgs, e);
			throw new SessionException("1005055", errorArgs, 1, e);
		} finally {
			// Runs in finally, so it also runs after an interrupt, and a throw here replaces the
			// interrupt's SessionException.
			SessionException exceptionThrown = processThread.getSessionExceptionThrown();
			if( exceptionThrown !=null ) {
				throw exceptionThrown;
			}
			
			// Still alive after the join means the timeout expired; this method stops waiting but
			// does not stop the thread.
			if( processThread.isAlive() ) {
				throw new TimeoutException("1005054",new Object[] {command, new Long(timeout), hostName } );
			}
		}

	}

	/**
	 * Build the command, that later be passed to the CPP API with the necessary arguments Such as
	 * username, password etc.
	 * 
	 * @return the command to run.
	 */
	private String getCommandWithSwitches() {
		String userSwitch = SWITCH_USER_NAME + m_connectionProperties.getUser();
		String passwordSwitch = SWITCH_PASSWORD + wrapWithQuotes(m_connectionProperties.getPassword());
		String hostSwitch = SWITCH_HOST_NAME + m_connectionProperties.getHostName();
		// For host srv1 and user adm this yields the cppi path, two spaces, \\srv1, then -u:adm
		// and -p: with the password in double quotes; the user name is not quoted.
		return CPP_COMMAND + COMMAND_SWITCH + hostSwitch + userSwitch + passwordSwitch;
	}

	/**
	 * Environment variables become a prefix of "set K=V&& " pieces run in the same command line,
	 * e.g. envp {A=1} with command dir /b gives set A=1&& dir /b. Keys and values are cast to
	 * String, and their order follows the Properties key enumeration.
	 */
	public void runCommand(Command command, Properties envp, String workingDir, long timeout, OutputStream resultOutputStream) throws SessionException,
			TimeoutException {
		
		//set up the environment variables before running the command.
		long commnadTimeout = timeout;
		String envPrefix = "";
		if (envp != null) {
			
			Enumeration<?> envpEnum = envp.keys();
			StringBuffer sb = new StringBuffer();
			while( envpEnum.hasMoreElements() ) {
				String key = (String) envpEnum.nextElement();
				String value = (String) envp.get(key);
				sb.append("set " + key + "=" + value + "&& ");
			}
			//the environment variables are set in the same remote call as the command.
			long startTime = System.currentTimeMillis();
			envPrefix = sb.toString();
			long endTime = System.currentTimeMillis();
			
			// A non-zero timeout is cut by the time spent building the prefix, and a result below
			// zero fails before anything is sent; zero stays unlimited.
			if (timeout != 0) {
				timeout = startTime - endTime + timeout;
				if (timeout < 0) {
					throw new TimeoutException("Unable to run command: " + command.getCommandwithArgs()
							+ ". Timeout of " + commnadTimeout + " ms occured on \"cd\" command for setting the environment variables");
				}
			}

		}
		
		// A Command that carries an input stream makes invokeCommandOnRemoteHost use the -is form.
		runCommand0(envPrefix + command.getCommandwithArgs(), workingDir, command.getInputStream(),  timeout, resultOutputStream);		
	}

	/**
	 * Return the pwd of the session. It is likely to return the remote temp directory of the
	 * session.
	 * 
	 * @return the pwd of the session.
	 * @throws SessionException
	 */
	public String getSessionPwd() throws SessionException {

		try {
			return getRemoteTempFolder();
		} catch (TimeoutException e) {
			// A timeout while creating the folder becomes SessionException 1005056, so callers of
			// this method see only SessionException.
			Object[] errorArgs = { m_connectionProperties.getHostName() };
			ADLogger.sharedlogger.log(Level.CONFIG, "1005056", errorArgs, e);
			throw new SessionException("1005056", errorArgs, 1, e);
		}
	}

	private void testAndCreateTempFolder(String remoteTempFolder) throws SessionException, TimeoutException {
		// The escaped quotes keep the path quoted inside the quoted command; the limit is 25
		// seconds and there is no result stream.
		invokeCommandOnRemoteHost("mkdir \\\"" + remoteTempFolder + "\\\"", null, null, 25000, null);

	}

	/**
	 * Does its work once per session. When the configured inject folder has no drive prefix, it
	 * asks cppi -gt for the user's temp folder and appends the configured folder; otherwise it
	 * uses the configured path as it is. A unique name is then appended, e.g. inject under C:\Temp
	 * becomes C:\Temp\inject\<unique>, and the folder is created remotely.
	 */
	private String getRemoteTempFolder() throws SessionException, TimeoutException {
		if (m_sessionTempFolder == null) {
			// get from configuration the path of the remote inject folder
			String remoteFolder = m_sessionConfig.getWindowsRemoteInjectFolder(getConnectionProperties().getHostName());
            
			if( FileUtils.getFilePrefix(remoteFolder).equals("") ) {
			    //remoteFolder does not have a drive prefix, so let's find out the temp folder of the user in the windows machine.
	            
	            ByteArrayOutputStream baos = new ByteArrayOutputStream();	            
	            String fullCommand = getCommandWithSwitches() + SWITCH_TEMP_FOLDER;
	            String hostName = m_connectionProperties.getHostName();
	            startCPPProcess( SWITCH_TEMP_FOLDER, (InputStream) null, 30000, baos, fullCommand, hostName);	            
	            
	            String userTempFolder = baos.toString().trim();
	            // A temp folder reply without a drive prefix cannot be joined with a relative
	            // folder, so it is rejected with 1005056.
	            if( FileUtils.getFilePrefix(userTempFolder).equals("") ) {
	                //we have to have a path beginning with with a prefix
	                throw new SessionException("1005056",new Object[] {  m_connectionProperties.getHostName() }, 1 );
	            }
	            
	            m_sessionTempFolder =  userTempFolder + FileUtils.getPathSeperatorByOs("windows")+ remoteFolder;			    
			}
			else {
			    m_sessionTempFolder = remoteFolder;
			}
			
			//this is the folder to delete on close. 
			//(set below to this session's unique folder)
			
			
			//This will create a unique folder
			m_sessionTempFolder = m_sessionTempFolder + FileUtils.getPathSeperatorByOs("windows") + FileUtils.generateUniqueFileName();
			m_sessionTempFolder = FileUtils.convertPathByOsType(getSessionType(), m_sessionTempFolder );
			// Recorded before the mkdir, so close also tries to remove the folder when creating it
			// failed.
			m_TempFolderToDelete = m_sessionTempFolder;
			
			
			// If this throws, m_sessionTempFolder is already set, so later calls return the path
			// without running mkdir again.
			testAndCreateTempFolder(m_sessionTempFolder);
		}
		return m_sessionTempFolder;
	}

	/**
	 * Runs cppi with -wd set to the target folder, converted to Windows form, and -cp with the
	 * quoted source. Returns cppi's raw output without inspecting it; only wrapper errors or the
	 * 30 second timeout raise exceptions.
	 */
	public String copyFile(String sourceFile, String remoteTargetDir) throws SessionException, TimeoutException {

		// it is assumed that the target destination is windows
		String convertedTargetDir = FileUtils.convertPathByOsType("windows", remoteTargetDir);
		// This short form is used only in messages; the real switches are built on fullCommand
		// below.
		String command = SWITCH_COPY_FILE + wrapWithQuotes(sourceFile);	
		ByteArrayOutputStream baos = new ByteArrayOutputStream();			
		String fullCommand = getCommandWithSwitches();
		fullCommand = fullCommand + SWITCH_WORKING_DIR + wrapWithQuotes(convertedTargetDir);
		fullCommand = fullCommand + SWITCH_COPY_FILE + wrapWithQuotes(sourceFile);	
		
		String hostName = m_connectionProperties.getHostName();
		startCPPProcess(command, (InputStream) null, 30000, baos, fullCommand, hostName);		
		String rc = baos.toString();
		ADLogger.sharedlogger.log(Level.FINER, ADLogger.NO_RESOURCE, "result of copying file " + sourceFile + " to " + remoteTargetDir + " on " + m_connectionProperties.getHostName() + " is:" + rc, null);
		return rc;
	}

	/**
	 * This method returns the argument double quoted, such that argument of more than one word are
	 * passed to the CPP Api as a single argument
	 * 
	 * @param argument
	 * @return the argument double quoted.
	 */
	private String wrapWithQuotes(String argument) {
		return "\"" + argument + "\"";
	}

	/**
	 * Used for the if exist test in isDirectoryExists.
	 */
	private String wrapDirectoryWithSingleQuotes(String argument) {
		return "'" + argument + "'";
	}

	/**
	 * Runs the program name itself as a command with a 20 second limit. Returns false if the
	 * lowercased output contains cmd's not-recognized message, or on any session failure or
	 * timeout. The wrapper raises SessionException whenever cppi writes to its error stream, so a
	 * program that exists but writes errors also yields false.
	 */
	public boolean checkProgramExists(String programName) {
		String result = null;
		boolean rc = true;
		try {

			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			invokeCommandOnRemoteHost(programName, null, null, 20000, baos);
			result = baos.toString();
			if (EnhancedString.lower(result).contains("is not recognized as an internal or external command"))
				rc = false;
		} catch (SessionException e) {
			rc = false;
			ADLogger.sharedlogger.log(Level.FINE, ADLogger.NO_RESOURCE, "result of check program for program:"+ programName, null, e);
		} catch (TimeoutException e) {
			rc = false;
			ADLogger.sharedlogger.log(Level.FINE, ADLogger.NO_RESOURCE, "result of check program for program:"+ programName, null, e);
		}

		return rc;

	}

	/**
	 * Builds if exist 'dir' echo ADT_EXISTS and returns true only when the trimmed output is
	 * exactly that marker. Timeouts become SessionException 1005017 with severity 4, and other
	 * session failures propagate.
	 */
	public boolean isDirectoryExists(String targetDir) throws SessionException {
		StringBuffer resultSB = new StringBuffer();
		StringBuilder command = new StringBuilder("if exist ");
		command.append(wrapDirectoryWithSingleQuotes(targetDir));
		command.append(" echo ");
		command.append(ADT_EXISTS);
		boolean rc=false;
		try {
			runCommand(command.toString(), 30000L, resultSB);
			if (resultSB.toString().trim().equals(ADT_EXISTS))
				rc=true;
		} catch (TimeoutException e) {
			throw new SessionException("1005017", new Object[] { targetDir }, 4, e);
		}
		return rc;

	}

	protected String getDirCreateCommand() {
		return CREATE_DIR_COMMAND;
	}
}
