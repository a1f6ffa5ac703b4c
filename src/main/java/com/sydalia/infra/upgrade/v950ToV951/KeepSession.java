/*
 * Background loop that, once a minute until stop() is called, sends a new request for the setup
 * GUI's session id to the matching parallel session. Each failure is logged and the loop goes on.
 */
package com.sydalia.infra.upgrade.v950ToV951;

import com.sydalia.infra.setup.SetupLogger;
import com.sydalia.infra.setup.core.parallel.ParallelRequest;
import com.sydalia.infra.setup.core.parallel.ParallelSession;
import com.sydalia.infra.setup.core.parallel.ParallelSessions;
import com.sydalia.infra.update.core.api.UpdateClassUtilities;
import com.sydalia.shared.util.time.EnhancedTime;

public class KeepSession implements Runnable
{
	private UpdateClassUtilities m_utilities;
	/**
	 * The field is volatile so that a stop() from another thread is seen by run(), although the
	 * loop notices it only after the current sleep, up to a minute later.
	 */
	private volatile boolean m_stop;

	public KeepSession(UpdateClassUtilities utilities)
	{
		m_utilities = utilities;
		m_stop = false;
	}

	@Override
	public void run()
	{
		while(!m_stop)
		{
			keepSessionAlive();
			EnhancedTime.sleep(60000L);
		}
	}

	private void keepSessionAlive()
	{
		try
		{
			String sessionId = m_utilities.getGuiApi().getOriginalGuiApi().getSessionId();
			ParallelSession session = ParallelSessions.getInstance().getSession(sessionId);
			ParallelRequest request = new ParallelRequest(sessionId, null);
			session.update(request);
		}
		catch(Exception e)
		{
			SetupLogger.trace(e, "failed keeping session alive");
		}
	}

	public void stop()
	{
		m_stop = true;
	}
}
