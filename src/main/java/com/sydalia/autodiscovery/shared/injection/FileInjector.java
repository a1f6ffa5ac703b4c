/*
 * Declares a copier that connects and logs in to a host, then places local files, one at a time or
 * in batches, as ASCII or binary, into a folder there, and finally closes. Every copy method
 * except the three-argument injectFiles takes a timeout.
 */
package com.sydalia.autodiscovery.shared.injection;

import com.sydalia.autodiscovery.shared.CopyFileException;
import com.sydalia.autodiscovery.shared.SessionException;
import com.sydalia.autodiscovery.shared.TimeoutException;

/**
 * Copies local files into a folder of the host of a session. A timeout of -1 means no timeout.
 */
public interface FileInjector
{
	public String getInjectorNiceName();

	public void connectAndLogin(String hostName, String userName, String password)
		throws SessionException, CopyFileException;

	public boolean isValid() throws SessionException;

	public void injectFile(String sourceFile, String targetDir, boolean isAscii, long timeout)
		throws SessionException, CopyFileException, TimeoutException;

	public void injectAsciiFile(String sourceFile, String targetDir, long timeout)
		throws SessionException, CopyFileException, TimeoutException;

	public void injectBinaryFile(String sourceFile, String targetDir, long timeout)
		throws SessionException, CopyFileException, TimeoutException;

	public void injectFiles(String[] sourceFiles, String targetDir, boolean isAscii, long timeout)
		throws SessionException, CopyFileException, TimeoutException;

	/**
	 * This variant has no timeout; CopyFileRun calls it on its own thread so that a caller can
	 * bound the copy by waiting on that thread.
	 */
	public void injectFiles(String[] sourceFiles, String targetDir, boolean isAscii)
		throws SessionException, CopyFileException;

	public void close() throws SessionException;
}
