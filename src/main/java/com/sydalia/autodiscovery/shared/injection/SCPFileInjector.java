/*
 * Copies local files to a remote host over SCP, using a client taken from an SSH session. The
 * constructor rejects any session that is not an SSHSession, and connectAndLogin must run before
 * injectFile0, which otherwise throws because no client is set. Each copy goes into the target
 * directory, is timed in the performance log and then gets 755 permissions. Copy failures pass
 * through handleSCPException, which queries the remote OS on an unexpected-EOF error. close only
 * drops the client reference.
 */
package com.sydalia.autodiscovery.shared.injection;

import com.sydalia.autodiscovery.shared.CopyFileException;
import com.sydalia.autodiscovery.shared.ITLException;
import com.sydalia.autodiscovery.shared.SessionException;
import com.sydalia.autodiscovery.shared.TimeoutException;
import com.sydalia.autodiscovery.shared.session.SSHSession;
import com.sydalia.autodiscovery.shared.session.Session;
import com.sydalia.autodiscovery.shared.util.ADLogger;
import com.sydalia.autodiscovery.shared.util.OSPlatform;
import com.sydalia.autodiscovery.shared.util.StringUtils;
import com.sydalia.shared.logger.Level;
import com.sydalia.shared.util.string.EnhancedString;
import com.sshtools.j2ssh.ScpClient;

import java.io.File;
import java.io.IOException;

public class SCPFileInjector extends AbstractFileInjector
{
	/**
	 * Set by connectAndLogin and cleared by close; while it is null, injectFile0 refuses to copy.
	 */
	private ScpClient m_scpClient = null;
	private static final String SCP_INJECTOR = "SCP";

	protected SCPFileInjector(Session session) throws SessionException, CopyFileException 
	{
		super(session);

		// This check has to happen here because connectAndLogin later casts m_session to
		// SSHSession without checking.
		if (!(session instanceof SSHSession))
		{
			Object[] resourceArgs = new Object[] {this.getClass().getName(),session.getSessionType()};
			ADLogger.sharedlogger.log(Level.CONFIG, "1005023", resourceArgs);
			throw new CopyFileException("1005023", resourceArgs, 9);
		}
	}



	protected void injectFile0(String sourceFile, boolean isAscii) throws SessionException, CopyFileException 
	{
		File localFile = new File(sourceFile);
		String fileName = localFile.getName();
		// The remote path is joined with "/" because it is a remote path; for example, source
		// "/a/b/x.sh" with target "/opt/t" gives "/opt/t/x.sh".
		String remoteFileFullName = getFullPathTargetDir() + "/"+fileName;

		if (m_scpClient != null)
		{ 
			long startTime = System.currentTimeMillis();
			try
			{
				m_scpClient.put(localFile.getAbsolutePath(), remoteFileFullName, false);
			}
			catch (IOException ex)
			{
				CopyFileException copyException = handleSCPException(sourceFile,ex);
				throw copyException;
			}
			long endTime = System.currentTimeMillis();
			ADLogger.performanceLogger.log(Level.FINER, "1005026", new Object[]{SCP_INJECTOR, "injecting file " + new File(sourceFile).getAbsolutePath(), (endTime-startTime) + ""}, null);
			// Permissions are set only after put returns without an exception.
			setPermissions(remoteFileFullName, "755");
		}
		else
		{
			Object[] resourceArgs = new Object[] {FileInjectorFactory.INJECTOR_TYPE_SCP ,sourceFile, remoteFileFullName};
			ADLogger.sharedlogger.log(Level.SEVERE,"1005027", resourceArgs);
			throw new CopyFileException("1005027", resourceArgs, 10);
		}


	}

	

	private CopyFileException handleSCPException(String sourceFile, Exception ex)
	{
		CopyFileException rcException = null;
		//check if error is due to scp on OSF1 with open ssh
		StringBuffer osName = new StringBuffer();
		String causeMessage = null;
		String errorMessageStack = EnhancedString.lower(StringUtils.getStackTraceStr(ex));
		OSPlatform.OSFlavor osFlavor = null;
		int injectionExceptionType;
		
		// The match is made on the lowercased stack trace text, so the phrase is found anywhere in
		// the message or cause chain.
		if (errorMessageStack.indexOf("scp returned unexpected eof") >= 0)
		{
			//get OS
			try
			{
				// If uname fails, osFlavor stays null and the error falls through to the generic
				// type 10.
				m_session.runCommand("uname -s", 3000, osName);
				osFlavor = OSPlatform.translateOSNameToFlavor(osName.toString());
			}
			catch (ITLException ieex)
			{
				ADLogger.sharedlogger.log(Level.FINE, 
						"unable to determine remote host os flavor. Session:"+this, null,ieex);
			}
			if (osFlavor == OSPlatform.OSFlavor.OSF1)
			{
				causeMessage = "scp is not supported on OSF1 servers, unless open ssh is installed. SCP error: "+ ex.getMessage();
				// Type 18 separates an unsupported platform from an ordinary copy failure, which
				// is type 10.
				injectionExceptionType = 18;
			}
			else
			{
				causeMessage = ex.getMessage();
				injectionExceptionType = 10;
			}
		}
		else
		{
			causeMessage = ex.getMessage();
			injectionExceptionType = 10;
		}
		
		//prepare exception
		Object[] resourceArgs = new Object[] {this.getClass().getName(),sourceFile, getFullPathTargetDir(),m_hostName, causeMessage};
		ADLogger.sharedlogger.log(Level.SEVERE, "1005002", resourceArgs, ex);
		rcException = new CopyFileException("1005002", resourceArgs, injectionExceptionType, ex);
		
		
		return rcException;
		
	}
		
	/**
	 * After close, connectAndLogin must run again before another injection is possible.
	 */
	public void close() throws SessionException 
	{
		//no need to close scp client
		m_scpClient = null;
	}


	/* (non-Javadoc)
	 * @see FileInjector#isValid()
	 */
	
	public boolean isValid() throws SessionException
	{
		boolean rc = false;
		try
		
		{
			rc = m_session.checkProgramExists("scp");
			// A missing scp program does not make the injector invalid: rc is set to true.
			// Only a timeout yields false here.
			if (!rc)
			{
				rc = true;
			}
			
		}
		catch (TimeoutException ex)
		{
			ADLogger.sharedlogger.log(Level.WARNING,"1005014", new Object[] {"scp", m_hostName}, ex);
		}
		
		return rc;
	}


	@Override
	protected void connectAndLogin(String userName, String password) throws SessionException, CopyFileException 
	{
		// userName and password are not used here; the SCP client comes from the session itself.
		m_scpClient = ((SSHSession)m_session).getScpClient();
	}
	
	public String toString()
	{
		return "SCP Injector." +"\nSession: "+m_session;
	}

	@Override
	public String getInjectorNiceName() {
		return SCP_INJECTOR;
	}
}
