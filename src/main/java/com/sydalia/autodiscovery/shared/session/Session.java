package com.sydalia.autodiscovery.shared.session;

import com.sydalia.autodiscovery.shared.SessionException;
import com.sydalia.autodiscovery.shared.TimeoutException;

import java.io.InputStream;
import java.io.OutputStream;
import java.util.Properties;

/**
 * A connection to one host that runs commands and copies files there. A timeout of 0 means no
 * timeout.
 */
public interface Session
{
	/**
	 * @return the name of the session type (ssh, telnet, local, cpp...)
	 */
	public String getSessionType();

	/**
	 * @return the nice name of the injector that copied the last file, or null before any copy
	 */
	public String getInjectorName();

	public SessionConfig getSessionConfig();

	public ConnectionProperties getConnectionProperties();

	/**
	 * Connects to the host, logs in and runs the post login steps.
	 */
	public void connectAndLogin() throws SessionException;

	public boolean isConnected();

	public void close() throws SessionException;

	/**
	 * Runs the command and writes its output to the given stream (which may be null).
	 */
	public void runCommand(String command, InputStream commandInputStream, long timeout,
		OutputStream resultOutputStream) throws SessionException, TimeoutException;

	public void runCommand(String command, long timeout, OutputStream resultOutputStream)
		throws SessionException, TimeoutException;

	public void runCommand(String command, long timeout, StringBuffer resultStringBuffer)
		throws SessionException, TimeoutException;

	public void runCommand(String command, InputStream commandInputStream, long timeout,
		StringBuffer resultStringBuffer) throws SessionException, TimeoutException;

	public void runCommand(String command, InputStream commandInputStream, long timeout)
		throws SessionException, TimeoutException;

	/**
	 * Runs the command in the given working folder with the given environment variables.
	 */
	public void runCommand(Command command, Properties envp, String workingDir, long timeout,
		OutputStream resultOutputStream) throws SessionException, TimeoutException;

	/**
	 * @return the output of the command
	 */
	public String runCommand(Command command, Properties envp, String workingDir, long timeout)
		throws SessionException, TimeoutException;

	/**
	 * Copies a local file into a folder of the host, without a timeout.
	 */
	public void copyFile(String sourceFile, String targetDir, boolean isAscii) throws SessionException;

	public void copyFile(String sourceFile, String targetDir, boolean isAscii, long timeout)
		throws SessionException, TimeoutException;

	public boolean hasSevereErrorOccurred();

	public void setSevereErorrOccured(SessionException error);

	public String getLineSeparetor();

	public boolean checkProgramExists(String programName) throws SessionException, TimeoutException;

	public boolean isDirectoryExists(String targetDir) throws SessionException;

	public void createDirectory(String directory) throws SessionException, TimeoutException;
}
