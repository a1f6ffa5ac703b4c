package com.sydalia.autodiscovery.shared.injection;

import com.sydalia.autodiscovery.shared.CopyFileException;
import com.sydalia.autodiscovery.shared.ITLException;
import com.sydalia.autodiscovery.shared.SessionException;
import com.sydalia.autodiscovery.shared.TimeoutException;
import com.sydalia.autodiscovery.shared.session.Session;
import com.sydalia.autodiscovery.shared.session.SessionConfig;
import com.sydalia.autodiscovery.shared.util.ADLogger;
import com.sydalia.autodiscovery.shared.util.FileUtils;
import com.sydalia.autodiscovery.shared.util.StringUtils;
import com.sydalia.shared.logger.Level;
import com.sydalia.shared.util.string.EnhancedString;

import java.io.File;

/**
 * Template for injection: injectFiles runs preInject (which creates the target directory), then
 * injectFile0 for each file, then postInject.
 */
public abstract class AbstractFileInjector implements FileInjector {

	public static final String FULL_PERMISSIONS = "777";

	private String m_fullPathTargetDir = "";

	protected Session m_session = null;

	protected long m_defaultInjectionRunCommandTimeout = 0;

	/**
	 * Stays "" until connectAndLogin(hostName, ...) is called. It is used only in log and
	 * exception text.
	 */
	protected String m_hostName = "";
	
	// --------------------------- CONSTRUCTORS -------------------------

	protected AbstractFileInjector(Session session) throws SessionException, CopyFileException {
		m_session = session;
		// The configured command timeout is read once here. The pwd and cd commands use it later.
		m_defaultInjectionRunCommandTimeout = getSessionConfig().getInjectionRunCommandTimeout();
	}

	// --------------------------- METHODS ------------------------------

	public void injectAsciiFile(String sourceFile, String targetDir, long timeout) throws SessionException,
			CopyFileException, TimeoutException {
		injectFile(sourceFile, targetDir, true, timeout);
	}

	public void injectBinaryFile(String sourceFile, String targetDir, long timeout) throws SessionException,
			CopyFileException, TimeoutException {
		injectFile(sourceFile, targetDir, false, timeout);
	}

	/**
	 * Inject a single file to the given target directory on the remote server.
	 */
	public void injectFile(String sourceFile, String targetDir, boolean isAscii, long timeout) throws SessionException,
			CopyFileException, TimeoutException {
		// we call injectFiles as it encloses one file
		injectFiles(new String[] { sourceFile }, targetDir, isAscii, timeout);
	}

	/**
	 * A timeout of -1 blocks without limit. Any other value is passed to Thread.join: 0 waits
	 * forever, and any other negative value makes join throw IllegalArgumentException.
	 */
	public void injectFiles(String[] sourceFiles, String targetDir, boolean isAscii, long timeout)
			throws SessionException, CopyFileException, TimeoutException {
		
		String sourceFilesStr = StringUtils.getConcatenatedString(sourceFiles,",");
		ADLogger.sharedlogger.log(Level.FINER,ADLogger.NO_RESOURCE,"Requested to inject " + sourceFilesStr + " to " + targetDir + " on host " + m_hostName + " in timeframe " + timeout + " milliseconds" , null);		
		// in case the caller didn't define any timeout, we inject the file without timeout.
		if (timeout == -1) {
			// call the blocking method for injecting the files
			injectFiles(sourceFiles, targetDir, isAscii);
		} else { // we have a timeout. we need to launch the file injection in a separate thread 
			// create a runnable that copies the files
			CopyFileRun copyFileRun = new CopyFileRun(this,sourceFiles, targetDir, isAscii);

			// create a new thread
			Thread copyFileThread = new Thread(copyFileRun);

			// fire it...
			copyFileThread.start();

			// wait for it or timeout occurs
			try {
				// An interrupt ends the wait and the interrupt flag is set again. If the copy has not
				// finished, the interrupt is then reported as a TimeoutException.
				copyFileThread.join(timeout);
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
			}
			
			// The copy thread is not stopped here. It can keep running and finish after the caller
			// has received the timeout.
			if(copyFileThread.isAlive()){			
					// set the timeoutOccured flag so the thread that has the
					// file resource open, after it will finish doing what it does
					// will delete the file object.
					copyFileRun.setTimeoutOccured(true);
					
					// if we got here it means that the file injection exceeded
					// the timeout limit.
					String args[] = {sourceFilesStr,targetDir,m_hostName,Long.toString(timeout)};
					ADLogger.sharedlogger.log(Level.WARNING,"1005053",args);
					throw new TimeoutException("1005053",args);
					
			}
						
			// we get to this point only if the thread is stopped
			// check if exception was thrown
			Exception exception = copyFileRun.getExceptionThrown();
			
			// if an exception was thrown
			if (exception != null) {
				// check if it's instance of SessionException
				if (exception instanceof SessionException) {
					throw (SessionException) exception;
				}
					
				// check if it's instance of CopyFileException
				else if (exception instanceof CopyFileException) {
					throw (CopyFileException) exception;
				} 
					
				else {
					// it's an unexpected exception, wrap it with copyfile exception
					throw new CopyFileException("Unexpected exception",ITLException.GENERAL_PROBLEM,exception);
				}
					
			}
				
		}
	}
	
	/**
	 * Blocking variant. A missing source file stops the loop, and files injected before it stay on
	 * the target.
	 */
	public void injectFiles(String[] sourceFiles, String targetDir, boolean isAscii) throws SessionException,
		CopyFileException {
	
		// postInject runs after success or a CopyFileException, but not after a SessionException.
		// An exception from postInject is only logged, so the first exception, or the success,
		// stands.
		boolean sessionExceptionOccurred = false;
		try {
			preInject(targetDir, isAscii);
			
			// inject all the files
			for(int i=0; i<sourceFiles.length; i++){
				String sourceFileName = sourceFiles[i];
				File sourceFile = new File(sourceFileName);					
				// The check is against the local file system. It runs after preInject, so the
				// target directory already exists even when a file is missing.
				if(!sourceFile.exists()){
					// We cannot inject non existing file, we log an error and raise exception
					ADLogger.sharedlogger.log(Level.SEVERE,"1005018",new Object[]{sourceFileName});					
					throw  new CopyFileException("File " + sourceFileName + " does not exists",ITLException.FILE_NOT_EXISTS);					
				}			
				
				injectFile0(sourceFileName,isAscii);
			}
		} catch(SessionException se){
			sessionExceptionOccurred = true;
			throw se; //re-throw the exception
		} finally{
			try {
				// If session exception occurred, we don't call postInject
				if( !sessionExceptionOccurred ){
					postInject();
				}
			} catch(Exception ex){
				// This exception can happen and should not throw the first exception thrown (which prevented postInject from being called)
				ADLogger.sharedlogger.log(Level.WARNING,"1005040",new Object[]{getClass().getName(), m_hostName},ex);
			}				
		}
	}

	/**
	 * template method for the actual injection
	 * 
	 * @throws SessionException
	 * @throws CopyFileException
	 */
	abstract protected void injectFile0(String sourceFile, boolean isAscii)
			throws SessionException, CopyFileException;

	protected void preInject(String targetDir, boolean IsAscii) throws SessionException, CopyFileException {
		// create directory if necessary
		createTargetDir(targetDir);
	}

	protected void createTargetDir(String targetDir) throws SessionException,
			CopyFileException {
		// This also stores the escaped path that injectFile0 reads through getFullPathTargetDir. A
		// preInject override that skips this step leaves that path empty or stale.
		String currInjectDir = calculateFullPath(targetDir);

		// The unescaped path is converted and used to create the directory. Only the stored copy
		// is escaped.
		String convertedFullPath = FileUtils.convertPathByOsType(m_session
				.getConnectionProperties().getHostOSType(), currInjectDir);

		createTargetDir0(convertedFullPath);
	}

	/**
	 * @throws CopyFileException
	 * @throws SessionException
	 */
	private String calculateFullPath(String targetDir) throws SessionException,
			CopyFileException {
		String fullPathInjectDir = "";

		String pathSeperator = FileUtils.getPathSeperatorByOs(m_session
				.getConnectionProperties().getHostOSType());

		// A null or empty target fails with CREATE_DIR_PROBLEM.
		if (targetDir != null && !targetDir.equals("")) {
			String targetDirPrefix = FileUtils.getFilePrefix(targetDir);

			// An empty prefix is treated as a relative path and joined to the remote working
			// directory. Example: pwd "/home/u", separator "/", target "ad" gives "/home/u/ad".
			if (targetDirPrefix.equals("")) { // relative path
				fullPathInjectDir = getSessionPwd() + pathSeperator + targetDir;
			} else { // absolute path
				fullPathInjectDir = targetDir;
			}

			// Spaces are escaped for the remote shell. Example: "/tmp/my dir" becomes "/tmp/my\
			// dir".
			m_fullPathTargetDir = new EnhancedString(fullPathInjectDir)
					.replaceAll(" ", "\\ ");

			ADLogger.sharedlogger.finer(getClass().getName() + ": Current inject directory: " + fullPathInjectDir);
		} else {
			String[] resurceArgs = { getClass().getName() };
			ADLogger.sharedlogger.log(Level.SEVERE,"1005045", resurceArgs);
			throw new CopyFileException("1005045", resurceArgs,
					ITLException.CREATE_DIR_PROBLEM);
		}

		return fullPathInjectDir;
	}

	/**
	 * we try to create the directory
	 * 
	 * @param fullPathDir -
	 *            the full path of the directory we want to create
	 * @throws CopyFileException
	 * @throws SessionException
	 */
	protected void createTargetDir0(String fullPathDir) throws SessionException,
			CopyFileException {
		// An existing directory is left as it is and gets no chmod. Only a newly created one gets
		// FULL_PERMISSIONS.
		if (!m_session.isDirectoryExists(fullPathDir)) {
			long startTime = System.currentTimeMillis();
			try {
				m_session.createDirectory(fullPathDir);
			} catch (TimeoutException ex) {
				Object[] resurceArgs = {  fullPathDir, 
					m_hostName,
					getClass().getName(),
					ex.getCause()
					};

			ADLogger.sharedlogger.log(Level.SEVERE,"1005004", resurceArgs,ex);

			throw new CopyFileException("1005004", resurceArgs,ITLException.CREATE_DIR_PROBLEM,ex);
				
			} catch (SessionException ex) {
				// Unlike the timeout case, this failure is not logged here before it is wrapped.
				Object[] resurceArgs = {  fullPathDir, 
										m_hostName,
										getClass().getName(),
										ex.getCause()
										};
		
						throw new CopyFileException("1005004", resurceArgs,ITLException.CREATE_DIR_PROBLEM,ex);
			}

			setPermissions(new EnhancedString(fullPathDir).replaceAll(" ", "\\ "), FULL_PERMISSIONS);
			
			ADLogger.sharedlogger.log(Level.FINER,ADLogger.NO_RESOURCE,"Directory " + fullPathDir + " created successfully on server " + m_hostName , null);
			
			long endTime = System.currentTimeMillis();
			
			// Elapsed time in milliseconds, passed as a string.
			ADLogger.performanceLogger.log(Level.FINER,"1005026",new Object[]{getClass().getName(),"creating directory " + fullPathDir + " on host " + m_hostName,endTime-startTime + ""},null);

		} // if
	}

	abstract public void close() throws SessionException;

	abstract public boolean isValid() throws SessionException;

	public void connectAndLogin(String hostName, String userName, String password)
			throws SessionException, CopyFileException {
		m_hostName = hostName;
		connectAndLogin(userName, password);
	}

	abstract protected void connectAndLogin(String userName, String password)
			throws SessionException, CopyFileException;

	abstract public String toString();

	/**
	 * 
	 * @param target -
	 *            the name of file or directory whose permissions are changed
	 * @param permissions -
	 *            the permissions passed to chmod
	 */
	protected void setPermissions(String target, String permissions)
			throws SessionException, CopyFileException {
		Object[] resurceArgs;
		try {
			StringBuffer resultSB = new StringBuffer();
			// Uses a fixed 30 second timeout, not the configured one. Any output at all, even a
			// warning, counts as failure. A SessionException propagates unwrapped.
			m_session.runCommand("chmod " + permissions + " " + target, 30000L,resultSB);
			if(resultSB.length() > 0){
				resurceArgs = new Object[]{  getClass().getName(),
						permissions, 
						target, 
						m_hostName, 
						". Expected empty resultBuffer from runCommand but was: "+resultSB
				};
				ADLogger.sharedlogger.log(Level.SEVERE,"1005025", resurceArgs);
				throw new CopyFileException("1005025", resurceArgs,ITLException.CHANGE_PERMISSIONS_PROBLEM);
			}
		} catch (TimeoutException ex) {
			resurceArgs = new Object[]{  getClass().getName(),
					permissions, 
					target, 
					m_hostName, 
					ex.getCause() 
			};
			ADLogger.sharedlogger.log(Level.SEVERE,"1005025",resurceArgs,ex);
			throw new CopyFileException("1005025",resurceArgs,ITLException.CHANGE_PERMISSIONS_PROBLEM,ex);
		}
	}


	/**
	 * get the session config from the current session
	 * 
	 * @return
	 */
	public SessionConfig getSessionConfig() {
		return m_session.getSessionConfig();
	}

	/**
	 * here you can do some actions after finish injection like removed injected
	 * file, restore original prompt
	 * 
	 * Default implementation is to do nothing
	 */
	protected void postInject() throws SessionException, CopyFileException {

	}

	protected String getSessionPwd() throws CopyFileException, SessionException {
		StringBuffer resultSB = new StringBuffer();
		String returnPwd = null;
		
		try {
			m_session.runCommand("pwd",m_defaultInjectionRunCommandTimeout,resultSB);
		
		} catch(TimeoutException ex){
			Object[] resurceArgs = { ex.getCause() };
			ADLogger.sharedlogger.log(Level.SEVERE,"1005039", resurceArgs,ex);
			throw new CopyFileException("1005039", resurceArgs,ITLException.CREATE_DIR_PROBLEM,ex);
		}
		// check that the result looks like an absolute path
		if( resultSB.length()>0 && resultSB.charAt(0) == '/'){
		    returnPwd = resultSB.toString().trim();			
		} else {
			String[] resurceArgs = {"Expected result to start with '/' but got "+ resultSB};
			ADLogger.sharedlogger.log(Level.SEVERE,"1005039", resurceArgs);
			throw new CopyFileException("1005039", resurceArgs,ITLException.CREATE_DIR_PROBLEM);
		}

	    return returnPwd;
	}

	protected void changeDirectory(String targetDir) throws SessionException,
			CopyFileException {
		StringBuffer resultSB = new StringBuffer();
		
		try {
			// targetDir is passed without quoting. Any output from cd is treated as failure.
			m_session.runCommand("cd "+targetDir,m_defaultInjectionRunCommandTimeout,resultSB);
			if(resultSB.length() >0){
				String[] resurceArgs = {  getClass().getName(),
								targetDir, 
								m_hostName,"Expected empty result buffer but got "+ resultSB,
								};
			
			ADLogger.sharedlogger.log(Level.SEVERE,"1005035", resurceArgs);
			throw new CopyFileException("1005035", resurceArgs,ITLException.CREATE_DIR_PROBLEM);
			}		
		} catch(TimeoutException ex){
			Object[] resurceArgs = {  getClass().getName(),
								targetDir, 
								m_hostName,ex.getCause()
								};
			
			ADLogger.sharedlogger.log(Level.SEVERE,"1005035",resurceArgs,ex);
			throw new CopyFileException("1005035",resurceArgs,ITLException.CREATE_DIR_PROBLEM,ex);
		}
		 
	}
	
	protected String getFullPathTargetDir()	{
		return m_fullPathTargetDir;
	}
}
