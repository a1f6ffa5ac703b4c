package com.sydalia.infra.downtime;

import java.util.concurrent.locks.ReentrantLock;

/********************************************************************************
the one critical section of the downtime component: rule requests and calendar
updates run one at a time. A thread may enter again while it holds the section.
********************************************************************************/
public class DTMonitor
{
	private static final ReentrantLock m_lock = new ReentrantLock(true);

	public static void enterCritical()
	{
		m_lock.lock();
	}

	/**
	 * Does nothing when the calling thread does not hold the section.
	 */
	public static void leaveCritical()
	{
		if (m_lock.isHeldByCurrentThread())
			m_lock.unlock();
	}
}
