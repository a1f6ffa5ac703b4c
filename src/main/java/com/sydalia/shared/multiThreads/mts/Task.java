package com.sydalia.shared.multiThreads.mts;

/**
 * A job the MTSManager runs again and again, each time at the time the job names.
 */
public abstract class Task
{
	private final TaskContext m_context = new TaskContext();

	public TaskContext getContext()
	{
		return m_context;
	}

	/**
	 * One run of the job; an exception it throws is taken as the end of that run.
	 */
	public abstract void execute();

	/**
	 * Called when the task is added and after each run.
	 * 
	 * @return the I3 time (see I3Time) of the next run
	 */
	public abstract long nextScheduleTime();
}
