package com.sydalia.autodiscovery.shared.injection;

import com.sydalia.autodiscovery.shared.util.ADLogger;
import com.sydalia.shared.logger.Level;

/**
 * Runs a blocking injection on its own thread, so the caller can wait for it with a timeout. The
 * exception thrown by the injection, if any, is kept for the caller.
 */
public class CopyFileRun implements Runnable
{
	private AbstractFileInjector m_injector;
	private String[] m_sourceFiles;
	private String m_targetDir;
	private boolean m_isAscii;
	private volatile Exception m_exceptionThrown = null;
	private volatile boolean m_timeoutOccured = false;

	public CopyFileRun(AbstractFileInjector injector, String[] sourceFiles, String targetDir, boolean isAscii)
	{
		m_injector = injector;
		m_sourceFiles = sourceFiles;
		m_targetDir = targetDir;
		m_isAscii = isAscii;
	}

	public void run()
	{
		try
		{
			m_injector.injectFiles(m_sourceFiles, m_targetDir, m_isAscii);
		}
		catch (Exception e)
		{
			m_exceptionThrown = e;
		}
		if (m_timeoutOccured)
		{
			// the caller already got a TimeoutException, so the outcome is only logged
			ADLogger.sharedlogger.log(Level.FINER, ADLogger.NO_RESOURCE, "Injection to " + m_targetDir
				+ " ended after its timeout. Exception: " + m_exceptionThrown, null);
		}
	}

	public Exception getExceptionThrown()
	{
		return m_exceptionThrown;
	}

	public void setTimeoutOccured(boolean timeoutOccured)
	{
		m_timeoutOccured = timeoutOccured;
	}
}
