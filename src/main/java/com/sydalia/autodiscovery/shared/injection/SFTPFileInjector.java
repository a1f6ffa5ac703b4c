package com.sydalia.autodiscovery.shared.injection;

import com.sydalia.autodiscovery.shared.CopyFileException;
import com.sydalia.autodiscovery.shared.SessionException;
import com.sydalia.autodiscovery.shared.TimeoutException;
import com.sydalia.autodiscovery.shared.session.SSHSession;
import com.sydalia.autodiscovery.shared.session.Session;
import com.sydalia.autodiscovery.shared.util.ADLogger;
import com.sydalia.autodiscovery.shared.util.FileUtils;
import com.sydalia.shared.logger.Level;
import com.sshtools.j2ssh.SftpClient;
import com.sshtools.j2ssh.sftp.FileAttributes;

import java.io.File;
import java.io.IOException;

/**
 * An SFTP file injector.
 */
public class SFTPFileInjector extends AbstractFileInjector
{
	/** The SftpClient object used to communitate with target machine. */
	SftpClient m_sftpClient = null;

	/** The protocol name used for logging. */
	private static final String SFTP_INJECTOR = "SFTP";

	/**
	 * The full octal permissions that can be used when setting permissions on target file/dir.
	 */
	public static final int FULL_PERMISSIONS_OCTAL = 0777;

	/**
	 * Creates a new instance of SFTP file injector for a session.
	 * <p>
	 * Java SFTP client does not need to pre plug in any parameters. For this reason, there is no special Protocol
	 * instance.
	 * 
	 * @param session   The session to create the injector to.
	 * 
	 * @throws SessionException
	 * @throws CopyFileException
	 */
	protected SFTPFileInjector(Session session) throws SessionException, CopyFileException
	{
		// Make sure that the session object is an ssh session
		super(session);
		// This check runs only after super(session) has finished. Only an SSHSession can supply
		// the SftpClient that connectAndLogin obtains by casting m_session, so any other session
		// type is rejected here with status 9.
		if (!(session instanceof SSHSession))
		{
			Object[] resourceArgs =
				new Object[] { getClass().getName(), session.getSessionType()};
			ADLogger.sharedlogger.log(Level.CONFIG, "1005023", resourceArgs);
			throw new CopyFileException("1005023", resourceArgs,
				9);
		}
	}

	/**
	 * Injects a file using SftpClient.
	 * 
	 * @param sourceFile  The file to inject.
	 * @param isAscii   If true, uses ascii transformations, else binary.
	 * 
	 * @throws CopyFileException
	 * @throws SessionException
	 */
	protected void injectFile0(String sourceFile, boolean isAscii) throws SessionException, CopyFileException
	{
		//For slow net time it
		long startTime = System.currentTimeMillis();

		// Get the different pieces of the file name
		File localFile = new File(sourceFile);
		String fileName = localFile.getName();
		// The remote path is always joined with "/", whatever the local separator is. Only the
		// base name of the local file is kept, so "/tmp/a/agent.jar" into "/opt/x" becomes
		// "/opt/x/agent.jar".
		String remoteFileFullName = getFullPathTargetDir() + "/" + fileName;

		try
		{
			// Copy file to destination directory
			m_sftpClient.put(localFile.getAbsolutePath(), remoteFileFullName);

			// chmod runs only after put returns. A put failure is reported below with status 10; a
			// chmod failure comes from setPermissions with status 12.
			setPermissions(remoteFileFullName, "777");

		}
		catch (IOException ex)
		{
			// Log it
			Object[] resourceArgs =
				new Object[] { getClass().getName(), sourceFile, getFullPathTargetDir(), m_hostName,
					ex.getCause()};
			ADLogger.sharedlogger.log(Level.SEVERE, "1005002", resourceArgs, ex);

			throw new CopyFileException("1005002", resourceArgs, 10, ex);
		}
		// Timing is logged only on success; a failed put or chmod throws before reaching here.
		long endTime = System.currentTimeMillis();
		ADLogger.performanceLogger.log(Level.FINER, "1005026", new Object[]
		{
			"Sftp",
			"injecting file " + new File(sourceFile).getAbsolutePath(),
			endTime - startTime + ""}, null);

	}

	/**
	 * @see FileInjector#close()
	 */
	public void close() throws SessionException
	{
		// Make sure the sftp session is still alive
		if (!m_sftpClient.isClosed())
		{
			ADLogger.sharedlogger.finer("closing the sftp injector to host: " + m_hostName);

			try
			{
				m_sftpClient.quit();
			}
			catch (IOException ex)
			{
				ADLogger.sharedlogger.finer("Unable to close sftp session.", ex);
			}
		}
		// The reference is cleared even when quit failed or the client was already closed, so a
		// later isValid takes its null branch and returns false.
		m_sftpClient = null;
	}

	/**
	 * Checks if the file injector id still valid. This happens by injecting a temp file to the remote file system.
	 * 
	 * @return True if still valid false otherwise.
	 * 
	 * @throws SessionException
	 */
	public boolean isValid() throws SessionException
	{
		boolean rc = false;

		// Null here means connectAndLogin never ran or close already ran; both are reported as
		// invalid.
		if (m_sftpClient != null)
		{
			// Make sure the sftp session is still alive
			if (!m_sftpClient.isClosed())
			{
				//For slow net time it
				long startTime = System.currentTimeMillis();
				// create a unique temp file name
				String fileName = FileUtils.generateUniqueFileName();
				// The local path uses File.separator, while the remote path uses "/" because it
				// lives in the Unix inject folder.
				String localTempFileName = getSessionConfig().getLocalTempFolder() + File.separator + fileName;
				String remoteTempFileName =
					getSessionConfig().getUnixRemoteInjectFolder() + "/" + fileName;
				try
				{
					File localFile = new File(localTempFileName);
					// Create a new empty file to inject
					localFile.createNewFile();
					ADLogger.sharedlogger.log(Level.FINER, ADLogger.NO_RESOURCE,
						"SftpFileInjector injecting file for validating injector for host: " + m_hostName,
						new Object[]
						{});
					// inject the temp file
					m_sftpClient.put(localTempFileName, remoteTempFileName);
					ADLogger.sharedlogger.log(Level.FINER, ADLogger.NO_RESOURCE,
						"SftpFileInjector succedded injecting temp file. Injector valid for host: " + m_hostName,
						new Object[]
						{});
					// Validity means a real transfer to the remote inject folder succeeded. An
					// empty file is enough, since only the transfer is tested.
					rc = true;
				}
				catch (IOException ex)
				{
					// if we got here, means that the injector is invalid
					ADLogger.sharedlogger.log(Level.CONFIG, "1005034", new Object[]
					{
						"sftp",
						m_hostName,
						ex.getCause()}, ex);
				}
				finally
				{
					// cleanup
					StringBuffer sb = new StringBuffer();
					//delete the local file
					FileUtils.deleteFile(localTempFileName);
					//remove the remote file
					try
					{
						// Cleanup goes through the session's command channel, not SFTP, and runs
						// even when put failed. "rm -f" makes a missing remote file harmless. Only
						// TimeoutException is caught, so a SessionException from runCommand
						// propagates out of isValid instead of yielding false.
						m_session.runCommand("rm -f " + remoteTempFileName,
							getSessionConfig().getInjectionRunCommandTimeout(), sb);
					}
					catch (TimeoutException ex)
					{
						ADLogger.sharedlogger.log(Level.FINER, ADLogger.NO_RESOURCE,
							"Could not cleanup after isValid check. Tried to remove "
								+ remoteTempFileName, new Object[]
							{}, ex);
					}
				}
				long endTime = System.currentTimeMillis();
				ADLogger.performanceLogger.log(Level.FINER, "1005026", new Object[]
				{
					"Sftp",
					"validation check(is valid)",
					endTime - startTime + ""}, null);
			}
			else
			{
				ADLogger.sharedlogger.log(Level.CONFIG, "1005034", new Object[]
				{
					"sftp",
					m_hostName,
					"injector was closed"});
			}
		}
		else
		{
			ADLogger.sharedlogger.log(Level.CONFIG, "1005034", new Object[]
			{
				"sftp",
				m_hostName,
				"injector was closed"});
		}
		return rc;
	}

	/**
	 * Since sftp as no notion of user/password, that creates the sftpClient using the default ssh connection to the
	 * machine.
	 * 
	 */
	protected void connectAndLogin(String userName, String password) throws SessionException, CopyFileException
	{
		// Create the sftp client
		m_sftpClient = ((SSHSession) m_session).getSftpClient();
	}

	/**
	 * @see FileInjector#toString()
	 */
	public String toString()
	{
		StringBuffer res = new StringBuffer();

		// Set the starting delimiter
		res.append("SFTP Injector.");
		res.append("\nSession: ");
		res.append(m_session);

		return res.toString();
	}
	
	/**
	 * Attempts to create the target directory specified and checks if creation was successfull.
	 * 
	 * @param fullPathDir Full path of the directory to create.
	 */
	protected void createTargetDir0(String fullPathDir) throws SessionException,
		CopyFileException
	{

		// Create the necessary directories
		long startTime = System.currentTimeMillis();
		// An existing directory is left as it is: no mkdirs, no chmod and no timing entry.
		if (!isDirExists(fullPathDir))
		{
			// Success is judged by a second stat after mkdirs, not by mkdirs itself.
			m_sftpClient.mkdirs(fullPathDir);
			// test result
			if (!isDirExists(fullPathDir))
			{
				Object[] resourceArgs =
					new Object[]
					{
						fullPathDir,
						m_hostName,
						getClass().getName(),
						"creation failed"};

				ADLogger.sharedlogger.log(Level.SEVERE, "1005004", resourceArgs);

				// creation failed, can't proceed
				throw new CopyFileException("1005004", resourceArgs, 11);
			}
			// Set the permissions on the target dir
			setPermissions(fullPathDir, "777");
			long endTime = System.currentTimeMillis();
			ADLogger.performanceLogger.log(Level.FINER, "1005026", new Object[]
			{
				"Sftp",
				"creating dir " + fullPathDir,
				endTime - startTime + ""}, null);
		}

	}

	/**
	 * Attempts to set permissions on a file/dir in the file system.
	 * <p>
	 * Currently this is implemented only for full permissions.
	 * 
	 * @param target	   The target file/dir to set permissions on.
	 * @param permissions The permissions to set for the target. 3 digit format. E.g. 711. TODO: Add granular permissions
	 * setting for sftp if needed
	 * 
	 * @throws SessionException
	 * @throws CopyFileException
	 */
	protected void setPermissions(String target, String permissions) throws SessionException,
		CopyFileException
	{
		// Supports full permissions only
		if (permissions.equals("777"))
		{
			// Only the exact string "777" is accepted; it is matched as text, not parsed. Any
			// other value throws status 12 without contacting the host.
			try
			{
				// FULL_PERMISSIONS_OCTAL is an octal literal: 0777 is 511 in decimal, the mode
				// value passed to chmod.
				m_sftpClient.chmod(FULL_PERMISSIONS_OCTAL, target);
			}
			catch (IOException ex)
			{
				Object[] resourceArgs =
					new Object[]
					{
						getClass().getName(),
						FULL_PERMISSIONS_OCTAL + "",
						target,
						m_hostName,
						ex.getCause()};
				ADLogger.sharedlogger.log(Level.SEVERE, "1005025", resourceArgs, ex);

				throw new CopyFileException("1005025", resourceArgs,
					12, ex);
			}
		}
		else
		{
			// All other cases, not implemented
			throw new CopyFileException("1005025", new Object[]
			{
				getClass().getName(),
				FULL_PERMISSIONS_OCTAL + "",
				target,
				m_hostName,
				"only full permissions allowed for sftp since it is using octal base"},
				12);
		}
	}

	/**
	 * Returns true if directory exists on the file system.
	 * 
	 * @param targetDir
	 * @return boolean.
	 */
	protected boolean isDirExists(String targetDir)
	{
		boolean rc = false;
		FileAttributes dirAttributes = null;

		try
		{
			// stat throws IOException for a missing path. Any stat failure, including a lost
			// connection, is logged at FINER and ends as false. A path that exists but is a plain
			// file also gives false.
			dirAttributes = m_sftpClient.stat(targetDir);
		}
		catch (IOException ex)
		{
			// This is really caught to write exceptions to log file.
			ADLogger.sharedlogger.finer("SFTP: Stat method failed. Probably Directory does"
				+ " not exist which is correct behaviour. StackTrace:" + ex);
		}
		if (dirAttributes != null && dirAttributes.isDirectory())
		{
			rc = true;
		}
		return rc;
	}

	/**
	 * Returns the injector internal name (for logging purposes).
	 * 
	 * @return String The internal name.
	 */
	public String getInjectorNiceName()
	{
		// After a successful copy, AbstractSession.copyFile stores this name as the session's
		// injector name.
		return SFTP_INJECTOR;
	}
}
