package com.sydalia.shared.multiThreads.mts;

/**
 * What the MTSManager tells a task while it runs: whether the task was terminated, so a long run
 * can stop early.
 */
public class TaskContext
{
	private volatile boolean m_terminate = false;

	public boolean getTerminateFlag()
	{
		return m_terminate;
	}

	void setTerminateFlag()
	{
		m_terminate = true;
	}
}
