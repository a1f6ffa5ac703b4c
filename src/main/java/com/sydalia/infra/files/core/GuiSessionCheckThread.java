/*
 * Watches, in a background thread, whether the parallel GUI session behind a setup process is
 * still alive. run() polls check() every 5000 ms, and only when this JVM is the main one. check()
 * looks up the session id from the process's GUI API and parameters and stops the loop when there
 * is no id. When the session has expired, it also reports a session error first. stopCheck() ends
 * the loop from outside through the shared volatile flag.
 */
package com.sydalia.infra.files.core;

import com.sydalia.infra.main.core.threads.MainThread;
import com.sydalia.infra.setup.SetupLogger;
import com.sydalia.infra.setup.core.parallel.ParallelRequest;
import com.sydalia.infra.setup.core.parallel.ParallelSession;
import com.sydalia.infra.setup.core.parallel.ParallelSessions;
import com.sydalia.infra.setup.core.process.SetupProcess;
import com.sydalia.infra.setup.requests.parallel.RequestParallelEnd;
import com.sydalia.shared.exception.PssInternalException;
import com.sydalia.shared.util.time.EnhancedTime;

public class GuiSessionCheckThread extends Thread
	{
	private SetupProcess m_process;
	/**
	 * Volatile so a stopCheck() call from another thread is seen by the polling loop.
	 */
	private volatile boolean m_stop;
	
	public GuiSessionCheckThread(SetupProcess process) throws PssInternalException
		{
		m_process = process;
		m_stop = false;
		}
	
	public void run()
		{
		try
			{
			// Outside the main JVM the thread exits at once and never polls.
			if (!MainThread.isMainJvm())
				return;
			
			// The flag is read only between polls, so a stop can take up to one 5000 ms sleep to
			// take effect.
			while (!m_stop)
				{
				check();
				EnhancedTime.sleep(5000L);
				}
			}
		catch (Throwable e)
			{
			SetupLogger.getLogger().warning("1002058", "check failed", null, e);
			}
		}

	private void check() throws PssInternalException
		{
		String sessionId = ParallelRequest.getSessionId(m_process.getGuiApi(), m_process.getParameters());
		if (sessionId == null)
			{
			m_stop = true;
			return;
			}
		
		ParallelSession session = ParallelSessions.getInstance().getSession(sessionId);
		if (session.isExpired(false) == true)
			{
			RequestParallelEnd.signalSessionError(sessionId);
			m_stop = true;
			return;
			}
		}

	public void stopCheck()
		{
		m_stop = true;
		}
	}
