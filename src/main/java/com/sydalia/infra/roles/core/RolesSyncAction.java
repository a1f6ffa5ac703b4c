package com.sydalia.infra.roles.core;

/**
 * Lets one worker at a time run the sync and clear of one parameter key; a worker that finds the
 * action busy skips its run, since the running one already covers it.
 */
public class RolesSyncAction
{
	private boolean m_working = false;

	/**
	 * True when the caller may run now, false while another worker runs.
	 */
	public synchronized boolean startWork()
	{
		if(m_working)
		{
			return false;
		}
		m_working = true;
		return true;
	}

	public synchronized void finishWork()
	{
		m_working = false;
	}
}
