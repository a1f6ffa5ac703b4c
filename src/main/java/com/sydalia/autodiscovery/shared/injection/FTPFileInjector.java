package com.sydalia.autodiscovery.shared.injection;

import com.sydalia.autodiscovery.shared.CopyFileException;
import com.sydalia.autodiscovery.shared.SessionException;
import com.sydalia.autodiscovery.shared.TimeoutException;
import com.sydalia.autodiscovery.shared.session.Session;
import com.sydalia.autodiscovery.shared.util.ADLogger;
import com.sydalia.autodiscovery.shared.util.FileUtils;
import com.sydalia.autodiscovery.shared.util.StringUtils;
import com.sydalia.shared.logger.Level;
import com.sydalia.shared.util.string.EnhancedString;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

import org.apache.commons.net.ftp.FTP;
import org.apache.commons.net.ftp.FTPClient;
import org.apache.commons.net.ftp.FTPReply;

/**
 * Injector that copies files over FTP to the session's host. The FTP view of the file system must
 * match the session's view: isValid rejects servers where a file created through the session
 * cannot be found at the same path through FTP.
 */
public class FTPFileInjector extends AbstractFileInjector
{
	private FTPClient m_ftpClient = null;
	private int m_ftpPort;
	private static final String FTP_INJECTOR = "FTP";
	
	protected FTPFileInjector(Session session) throws SessionException, CopyFileException 
	{
		super(session);
		m_ftpClient = new FTPClient();
		
		m_ftpPort = getSessionConfig().getFtpPort();
		// connect(hostName) passes no port, so this default is the configured FTP port it actually
		// uses.
		m_ftpClient.setDefaultPort(m_ftpPort);

	}
	
	/**
	 * Connect to ftp server, using host name and the configured ftp port
	 * @param hostName
	 * @throws SessionException
	 * @throws CopyFileException
	 */
	private void connect(String hostName) throws SessionException, CopyFileException
	{
		try
		{
			long startTime = System.currentTimeMillis();
			m_ftpClient.connect(hostName);
			
			// After connection attempt, we should check the reply code to verify success.
			int reply = m_ftpClient.getReplyCode();
			// The TCP connect can succeed while the server refuses with a non-positive greeting.
			// The socket is disconnected before throwing so it is not left open.
			if(!FTPReply.isPositiveCompletion(reply)) 
			{
				m_ftpClient.disconnect();
				Object[] resourceArgs = new Object[] {hostName, new Integer(m_ftpPort), FileInjectorFactory.INJECTOR_TYPE_FTP, m_ftpClient.getReplyString()};
				ADLogger.sharedlogger.log(Level.CONFIG, "1005000", resourceArgs);
				throw new CopyFileException("1005000", resourceArgs, 9);
			}
			else
			{
				ADLogger.sharedlogger.log(Level.FINER,ADLogger.NO_RESOURCE, 
						"FTP connected successfully to server "+ hostName+ " on port " + m_ftpPort, null);
			}
			long endTime = System.currentTimeMillis();
			ADLogger.performanceLogger.log(Level.FINER, "1005026", new Object[]{FTP_INJECTOR, "connecting", (endTime-startTime) + ""}, null);
		}
		catch(IOException ioex)
		{
			String replyString = "";
			// The reply is read before close(), because close() sets m_ftpClient to null.
			if (m_ftpClient != null)
			{
				replyString = m_ftpClient.getReplyString();
			}
			close();
			Object[] resourceArgs = new Object[] {hostName, new Integer(m_ftpPort), FileInjectorFactory.INJECTOR_TYPE_FTP, replyString};
			ADLogger.sharedlogger.log(Level.CONFIG, "1005000", resourceArgs, ioex);
			throw new CopyFileException("1005000", resourceArgs, 9, ioex);
		}

	}

	/**
	 * Perform login to FTP server
	 * @param hostName
	 * @param user
	 * @param password
	 * @throws SessionException
	 * @throws CopyFileException
	 */
	private void login(String hostName, String user, String password) throws SessionException, CopyFileException
	{
		try
		{
			long startTime = System.currentTimeMillis();
			//Returns true if successfully completed, false if not
			if (!m_ftpClient.login(user, password))
			{
				String replyString = "";
				if (m_ftpClient != null)
				{
					replyString = m_ftpClient.getReplyString();
				}
				// Closing here nulls the client, so a failed login leaves this injector unusable.
				// The reply was captured just above for that reason.
				close();
				Object[] resourceArgs = new Object[] {hostName,user,FileInjectorFactory.INJECTOR_TYPE_FTP, replyString};
				ADLogger.sharedlogger.log(Level.CONFIG, "1005001", resourceArgs);
				throw new CopyFileException("1005001", resourceArgs, 9);

			}
			else
			{
				ADLogger.sharedlogger.log(Level.FINER,ADLogger.NO_RESOURCE, 
						"FTP login successful to server "+ hostName+ " with user " + user, null);
			}
			long endTime = System.currentTimeMillis();
			ADLogger.performanceLogger.log(Level.FINER, "1005026", new Object[]{FTP_INJECTOR, "login", (endTime-startTime) + ""}, null);
		}
		catch (IOException ex)
		{
			Object[] resourceArgs = new Object[] {hostName,user,FileInjectorFactory.INJECTOR_TYPE_FTP, m_ftpClient.getReplyString()};
			ADLogger.sharedlogger.log(Level.CONFIG, "1005001", resourceArgs, ex);
			throw new CopyFileException("1005001", resourceArgs, 9, ex);
		}
	}
	
	
	//Files are always transferred in binary mode; isAscii is ignored
	protected void injectFile0(String sourceFile, boolean isAscii) throws SessionException, CopyFileException
	{ 
		String remoteFileFullName = "";
		InputStream in = null;
		boolean success = false;

		long startTime = System.currentTimeMillis();
		
		try
		{
			// The type and passive mode are set before every store. Binary keeps bytes unchanged,
			// and passive mode has the client open the data connection.
			m_ftpClient.setFileType(FTP.BINARY_FILE_TYPE);
			m_ftpClient.enterLocalPassiveMode();

			
			// Only the local base name is kept, and "/" is used because the path is remote. For
			// example, "/opt/x/agent.sh" with target "/tmp/ad" becomes "/tmp/ad/agent.sh".
			remoteFileFullName = getFullPathTargetDir() + "/" +new File(sourceFile).getName();
			in = new FileInputStream(sourceFile);
			// storeFile reports a negative server reply by returning false rather than throwing.
			// That case is handled after the finally block closes the stream.
			success = m_ftpClient.storeFile(remoteFileFullName , in);
		}

	
		catch (IOException ex)
		{
			Object[] resourceArgs = new Object[] {getClass().getName(),sourceFile, getFullPathTargetDir(),m_hostName, ex.getCause()};
			ADLogger.sharedlogger.log(Level.SEVERE, "1005002", resourceArgs, ex);
			throw new CopyFileException("1005002", resourceArgs, 10, ex);
		}
		finally
		{
			// A failure to close the local stream is swallowed so it cannot replace the transfer
			// outcome.
			try
			{
				if (in != null)
				{
					in.close();
				}
			}
			catch (Exception ex)
			{
				
			}
		}

		if (!success)
		{
			ADLogger.sharedlogger.log(Level.SEVERE, 
					"1005002", new Object[] {"FTPInjector", sourceFile, getFullPathTargetDir(), m_hostName, m_ftpClient.getReplyString()});
			throw new CopyFileException("Failed to inject file "+sourceFile+" to "+remoteFileFullName+":\n" + 
					m_ftpClient.getReplyString(), 10);
		}
		long endTime = System.currentTimeMillis();
		ADLogger.performanceLogger.log(Level.FINER, "1005026", new Object[]{FTP_INJECTOR, "injecting file " + new File(sourceFile).getAbsolutePath(), (endTime-startTime) + ""}, null);

		//Set the permissions of the injected file explicitly
		setPermissions(remoteFileFullName, "755");
	}

	private void createSingleDir(String dirToCreate) throws SessionException, CopyFileException
	{
		boolean indDirCreated = false;
		// Existence is checked through the session, not FTP, so directories that already exist are
		// never sent to makeDirectory.
		if (!m_session.isDirectoryExists(dirToCreate))
		{
			long startTime = System.currentTimeMillis();
			try
			{
				indDirCreated = m_ftpClient.makeDirectory(dirToCreate);
				//A "file exists" or "directory exists" reply is treated as success
				String stReply = EnhancedString.lower(m_ftpClient.getReplyString().trim());
		
				// The reply is lowercased, so the "exists" match ignores case. A refusal because
				// the path already exists counts as success. Any other false result fails.
				if ((!indDirCreated) && (stReply.indexOf("file exists") <= -1) && (stReply.indexOf("directory exists") <= -1))
				{
					Object[] resourceArgs = new Object[] {dirToCreate, m_hostName, getClass().getName(), stReply};
					ADLogger.sharedlogger.log(Level.SEVERE, "1005004", resourceArgs);
					throw new CopyFileException("1005004", resourceArgs, 11);
				}
				else
				{
					ADLogger.sharedlogger.log(Level.FINER,ADLogger.NO_RESOURCE, 
							"Directory "  + dirToCreate + " created successfully on server " + m_hostName, null);	
				}
				long endTime = System.currentTimeMillis();
				ADLogger.performanceLogger.log(Level.FINER, "1005026", new Object[]{FTP_INJECTOR, "creating dir " + dirToCreate, (endTime-startTime) + ""}, null);

			}
			catch (IOException ex)
			{
				Object[] resourceArgs = new Object[] {dirToCreate, m_hostName, getClass().getName(), m_ftpClient.getReplyString()};
				ADLogger.sharedlogger.log(Level.SEVERE, "1005004", resourceArgs, ex);
				throw new CopyFileException("1005004", resourceArgs, 11, ex);
			}
		}
	}
	

	
	/**
	 * Create the full path target dir command. Each subfolder is created in a single command
	 */
	protected void createTargetDir0(String fullPathTargetDir) throws SessionException, CopyFileException 
	{
		
		//Split on "/" rather than File.separator, since the target path is a remote path
		String[] directories = fullPathTargetDir.split("/");
		String directoryToCreate = "";
		// The path must be absolute. The leading "/" yields an empty first element, which is
		// skipped. For example, "/opt/a/b" creates "/opt", then "/opt/a", then "/opt/a/b".
		for (int i = 1;i <directories.length;i++)
		{
			directoryToCreate = directoryToCreate.concat("/" + directories[i]);
			createSingleDir(directoryToCreate);
		}
	}

	
		
	/* (non-Javadoc)
	 * @see FileInjector#isValid()
	 */
	
	public boolean isValid() throws SessionException
	{
		boolean rc = false;
		// Valid only when connected and no logical mapping is detected. A CopyFileException from
		// the mapping check is logged and leaves rc false.
		if ((m_ftpClient != null) && m_ftpClient.isConnected())
		{
			try
			{
				rc = !hasLogicalMapping();
			}
			catch (CopyFileException ex)
			{
				ADLogger.sharedlogger.log(Level.CONFIG, 
						"1005034", new Object[] {FileInjectorFactory.INJECTOR_TYPE_FTP, m_hostName, "it has logical mapping"});
			}
		}

		//message
		if (rc)
		{
			ADLogger.sharedlogger.log(Level.FINER,ADLogger.NO_RESOURCE, "FTP Inejector is valid", null);
		}
		else
		{
			ADLogger.sharedlogger.log(Level.CONFIG, 
					"1005034", new Object[] {FileInjectorFactory.INJECTOR_TYPE_FTP, m_hostName, "it is null or not connected while performing isValid test"});
		}

		return rc;
	}


	/**
	 * Can be called repeatedly: after the first call m_ftpClient is null and nothing runs.
	 * Disconnect is attempted even if logout fails.
	 */
	public void close()  throws SessionException
	{
		if (m_ftpClient != null)
		{
			ADLogger.sharedlogger.finer("closing the ftp injector to host: "+m_hostName);
			try
			{
				if (m_ftpClient.isConnected())
				{
					m_ftpClient.logout();
				}
			}
			catch (IOException ex)
			{
				
				ADLogger.sharedlogger.log(Level.FINER,ADLogger.NO_RESOURCE, 
						"FTP Logout failed on server " + m_hostName +". StackTrace: " + 
						StringUtils.getStackTraceStr(ex), null);
			}
			finally
			{
				if (m_ftpClient.isConnected())
				{
					//call disconnect, but do not throw any exception, since we are closing anyway.
					try { m_ftpClient.disconnect(); } catch (IOException ex) {   }

				}
			}
			// After this, isValid returns false and the other methods cannot use the client.
			m_ftpClient = null;			
		}
	}
	

	
	@Override
	protected void connectAndLogin(String userName, String password)
			 throws SessionException, CopyFileException 
	{

		// Login needs an open connection, so connect must come first. Both use m_hostName, not a
		// parameter.
		connect(m_hostName);
		login(m_hostName, userName,password);		
		
	}
	
	/**
	 * Check if the server has logical mapping (chroot), which this ftp injector does not support.
	 * A unique file is created in the tmp directory through the session and then listed through ftp.
	 * If ftp finds the file, no logical mapping exists.
	 * @return true if the server has logical mapping
	 */
	private boolean hasLogicalMapping() throws SessionException, CopyFileException
	{
		long timeout = getSessionConfig().getInjectionRunCommandTimeout();
		// The name is unique, so this probe never matches an existing file.
		String fileName = "/tmp/" + FileUtils.generateUniqueFileName();
		boolean fileWasFound = false;

		try
		{
			//first, lets create unique file name in tmp directory
			StringBuffer stBuffer = new StringBuffer();  
			// The file is created through the session's shell, then looked up through FTP at the
			// same absolute path. Under a chroot the same path resolves elsewhere and is not
			// found.
			m_session.runCommand("touch "+ fileName, timeout , stBuffer);
			
			//check if file was created
			try
			{
				String[] names = m_ftpClient.listNames(fileName);
				//file name is unique, and we check only for the file name we created, so only one name is expected
				fileWasFound = (names != null && m_ftpClient.listNames(fileName).length == 1); 
			}
			catch (IOException ex)
			{
				throw new CopyFileException("Could not list files on FTP injector on folder "+fileName, 9);
			}
			
			//delete file
			m_session.runCommand("rm -f "+fileName, 3500, stBuffer);
		}
		catch (TimeoutException ex)
		{
			// The timeout becomes a CopyFileException, which isValid logs and treats as invalid.
			throw new CopyFileException("Unable to determine logical mapping (Chroot) for FTP injector on host "+m_hostName, 9);
		}
		
		//if we do have the file, then the system does not have logical mapping.
		return !fileWasFound;
	}
	
	public String toString()
	{
		return "FTP Injector. \nFTPPort " + m_ftpPort + "\nSession: " + m_session;
	}

	@Override
	public String getInjectorNiceName() 
	{
		return FTP_INJECTOR;
	}
}
