package com.sydalia.shared.multiThreads.mts;

import com.sydalia.shared.exception.InfraException;
import com.sydalia.shared.exception.PssInternalException;
import com.sydalia.shared.util.time.I3Time;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ThreadFactory;

/**
 * Multi-threaded task scheduler: runs named tasks on a fixed number of threads, each task at the
 * I3 time its nextScheduleTime gives, asked when it is added and after each of its runs. A task
 * runs on one thread at a time.
 */
public class MTSManager
{
	/** The longest wait of the scheduler, as the I3 time offset may change meanwhile. */
	private static final long MAX_WAIT = 60000;

	private final HashMap<String, Entry> m_entries = new HashMap<String, Entry>();
	private final ExecutorService m_workers;
	private boolean m_shutdown = false;

	private static class Entry
	{
		final String m_name;
		final Task m_task;
		long m_nextTime;
		boolean m_running = false;
		boolean m_resample = false;
		boolean m_terminated = false;

		Entry(String name, Task task)
		{
			m_name = name;
			m_task = task;
		}
	}

	/**
	 * @param threadsNum the tasks that run at once
	 */
	public MTSManager(int threadsNum)
	{
		m_workers = Executors.newFixedThreadPool(Math.max(1, threadsNum), new ThreadFactory()
		{
			private int m_count = 0;

			public synchronized Thread newThread(Runnable runnable)
			{
				Thread thread = new Thread(runnable, "MTS-worker-" + (++m_count));
				thread.setDaemon(true);
				return thread;
			}
		});
		Thread scheduler = new Thread(new Runnable()
		{
			public void run()
			{
				schedule();
			}
		}, "MTS-scheduler");
		scheduler.setDaemon(true);
		scheduler.start();
	}

	/**
	 * Adds a task under a name no other task holds; a terminated task holds its name till its
	 * run ends.
	 */
	public synchronized void addTask(String name, Task task) throws PssInternalException
	{
		if (m_shutdown)
			throw new InfraException(null, "the task scheduler was shut down; task (" + name + ") not added");
		if (m_entries.containsKey(name))
			throw new InfraException(null, "a task named (" + name + ") is scheduled already");
		Entry entry = new Entry(name, task);
		entry.m_nextTime = task.nextScheduleTime();
		m_entries.put(name, entry);
		notifyAll();
	}

	/**
	 * Runs the task now, or, when it is running, once more as soon as that run ends.
	 */
	public synchronized void resample(String name) throws PssInternalException
	{
		Entry entry = m_entries.get(name);
		if (entry == null || entry.m_terminated)
			throw new InfraException(null, "no task named (" + name + ") is scheduled");
		if (entry.m_running)
			entry.m_resample = true;
		else
			entry.m_nextTime = Long.MIN_VALUE;
		notifyAll();
	}

	/**
	 * Stops scheduling the task; a run in progress ends first. A name no task holds is ignored.
	 */
	public synchronized void terminate(String name)
	{
		Entry entry = m_entries.get(name);
		if (entry == null)
			return;
		entry.m_terminated = true;
		entry.m_task.getContext().setTerminateFlag();
		if (!entry.m_running)
			m_entries.remove(name);
		notifyAll();
	}

	public synchronized void terminateAll()
	{
		for (String name : new ArrayList<String>(m_entries.keySet()))
		{
			terminate(name);
		}
	}

	/**
	 * Stops the scheduler; runs in progress end, nothing new starts.
	 */
	public void shutdown()
	{
		synchronized (this)
		{
			m_shutdown = true;
			notifyAll();
		}
		m_workers.shutdown();
	}

	private synchronized void schedule()
	{
		while (!m_shutdown)
		{
			long now = I3Time.getTime();
			long wait = MAX_WAIT;
			for (Entry entry : m_entries.values())
			{
				if (entry.m_running)
					continue;
				if (entry.m_nextTime <= now)
					start(entry);
				else
					wait = Math.min(wait, entry.m_nextTime - now);
			}
			try
			{
				wait(wait);
			}
			catch (InterruptedException e)
			{
				return;
			}
		}
	}

	private void start(final Entry entry)
	{
		entry.m_running = true;
		try
		{
			m_workers.execute(new Runnable()
			{
				public void run()
				{
					runTask(entry);
				}
			});
		}
		catch (RejectedExecutionException e)
		{
			// shut down meanwhile
			entry.m_running = false;
		}
	}

	private void runTask(Entry entry)
	{
		try
		{
			entry.m_task.execute();
		}
		catch (Throwable e)
		{
			// the run ends; the task is scheduled again
		}
		boolean resample;
		synchronized (this)
		{
			resample = entry.m_resample;
		}
		long next = Long.MIN_VALUE;
		if (!resample)
		{
			try
			{
				next = entry.m_task.nextScheduleTime();
			}
			catch (RuntimeException e)
			{
				next = I3Time.getTime() + MAX_WAIT;
			}
		}
		synchronized (this)
		{
			entry.m_running = false;
			if (entry.m_terminated)
			{
				if (m_entries.get(entry.m_name) == entry)
					m_entries.remove(entry.m_name);
			}
			else if (entry.m_resample)
			{
				entry.m_resample = false;
				entry.m_nextTime = Long.MIN_VALUE;
			}
			else
			{
				entry.m_nextTime = next;
			}
			notifyAll();
		}
	}
}
