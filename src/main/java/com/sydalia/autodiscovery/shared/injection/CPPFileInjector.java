/*
 * Copies files to the remote host through a CPPSession instead of shell commands. For each file,
 * injectFile0 asks the session to copy it into the target directory that the base class computed
 * during preInject, and any non-empty copy result counts as a failure. The working directory also
 * comes from the session. Connecting and closing do nothing, and the chmod step is skipped.
 */
package com.sydalia.autodiscovery.shared.injection;

import com.sydalia.autodiscovery.shared.CopyFileException;
import com.sydalia.autodiscovery.shared.ITLException;
import com.sydalia.autodiscovery.shared.SessionException;
import com.sydalia.autodiscovery.shared.TimeoutException;
import com.sydalia.autodiscovery.shared.session.CPPSession;
import com.sydalia.autodiscovery.shared.session.Session;
import com.sydalia.autodiscovery.shared.util.ADLogger;
import com.sydalia.shared.logger.Level;

public class CPPFileInjector extends AbstractFileInjector {

	private static final String CPP_INJECTOR = "AD CPP";

	public String getInjectorNiceName(){
		return CPP_INJECTOR;
	}
	
	// --------------------------- CONSTRUCTORS ---------------------------

	public CPPFileInjector(Session session) throws SessionException, CopyFileException {
		super(session);
	}

	protected void injectFile0(String sourceFile, boolean isAscii) throws SessionException, CopyFileException {
		// Set by calculateFullPath when preInject runs, which comes before this call in
		// injectFiles. Spaces in the path are escaped as "\ ".
		String targetDir = getFullPathTargetDir();
		// Throws ClassCastException unless the constructor was given a CPPSession.
		CPPSession cppSession = (CPPSession) m_session;
		String copyResult;

		try {

			copyResult = cppSession.copyFile(sourceFile, targetDir);

			// An empty string means success. Any other text is logged and raised as
			// COPY_FILE_PROBLEM.
			if (!copyResult.equals("")) {

				String[] resurceArgs = { "CPP",
						sourceFile,
						targetDir,
						m_hostName,
						copyResult
				};
				ADLogger.sharedlogger.log(Level.WARNING,"1005036",resurceArgs,null);			
				throw new CopyFileException("1005036",resurceArgs,ITLException.COPY_FILE_PROBLEM);
			}

		} catch (TimeoutException ex) {
			// Long.MAX_VALUE fills the timeout slot of message 1005053, because this copy call
			// takes no timeout.
			Object[] resurceArgs = { sourceFile, 
					targetDir, 
					m_hostName,
					Long.MAX_VALUE 
			};
			
			ADLogger.sharedlogger.log(Level.WARNING,"1005053",resurceArgs);			
			throw new CopyFileException("1005053",resurceArgs,ITLException.TIMEOUT_PROBLEM,ex);			
		}
	}


	
	// -------------------------- INHERITED METHODS -------------------------- 
	@Override
	protected String getSessionPwd() throws CopyFileException,
			SessionException {
		// Replaces the base "pwd" command and its check that the output starts with '/'.
		return ((CPPSession) m_session).getSessionPwd();
	}

	public boolean isValid() {
		return true;
	}

	/**
	 * The public connectAndLogin still stores the host name in m_hostName before calling this.
	 */
	protected void connectAndLogin(String userName, String password)
			throws SessionException, CopyFileException {
	}

	public String toString() {
		return ("CPP Injector. " + "\nSession: " + m_session);
	}

	//	@throws SessionException
	protected boolean isDirExists(String targetDir) throws SessionException {
		boolean rc = false;
		StringBuffer resultSB = new StringBuffer();
		String command = "if exist \"" + targetDir + "\" echo " + "AD_EXISTS";

		try {
			m_session.runCommand(command,getSessionConfig().getInjectionRunCommandTimeout(),resultSB);
			// The marker counts as found if it appears anywhere in the command output.
			rc = resultSB.indexOf("AD_EXISTS") > -1;

			if (rc) {
				ADLogger.sharedlogger.log(Level.FINER,ADLogger.NO_RESOURCE,"Directory " + targetDir + " exists on server " , null);
				
			} else {
				ADLogger.sharedlogger.log(Level.FINER,ADLogger.NO_RESOURCE,"Directory " + targetDir + " does not exists on server " , null);
			}
		} catch (TimeoutException ex) {
			// A timeout is logged, and rc stays false, so the directory is reported as missing.
			ADLogger.sharedlogger.log(Level.WARNING,"1005017",new Object[]{targetDir},ex);			
		}

		return rc;
	}

	public void close() throws SessionException {
		// do nothing
	}

	   /**
	    * With this no-op, createTargetDir0 never runs chmod 777 on directories it creates.
	    */
	   protected void setPermissions(String target, String permissions)
	   throws SessionException, CopyFileException
	   {
	       // do nothing
	   }
}
