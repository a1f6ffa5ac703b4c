/*
 * Runs queued Runnables on daemon worker threads. The thread count grows as tasks arrive, up to
 * the configured maximum, and shrinks as idle workers exit. addTask appends to the queue and may
 * start a worker. Workers call getTask, which moves a task from the queue into the working count,
 * and stopWork, which decides under the pool lock whether an idle worker exits. Idle workers wait
 * on m_monitor, which addTask and the stop methods notify. Each started pool sits in a static
 * list, read by listAll, until stopWhileRunning removes it.
 */
package com.sydalia.shared.util.taskpools;

import com.sydalia.infra.main.core.threads.MainThread;
import com.sydalia.shared.exception.InfraException;
import com.sydalia.shared.exception.PssInternalException;
import com.sydalia.shared.logger.Level;
import com.sydalia.shared.util.time.EnhancedTime;

import java.io.PrintStream;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;

public class TaskPool
    implements TaskPoolInterface
{
	private TaskPoolSettings  m_settings;

	/**
	 * Raised by getTask when a worker takes a task, and lowered by the worker after the task
	 * returns.
	 */
	private int         m_workingThreadsAmount;
	/**
	 * Raised when a thread is started and lowered in stopWork when its worker exits.
	 */
	private int         m_liveThreadsAmount;

   	private TasksQueue  m_queue = new TasksQueue();

	/**
	 * True before start and after stop; tasks added while it is true are queued without starting
	 * threads.
	 */
	private boolean     m_stop;

	private Object      m_monitor = new Object();
	
	/**
	 * Each worker copies this flag onto its own thread before every task.
	 */
	private boolean     m_isMainThread;
	
	private boolean     m_handleThreadName = true;
	
	private static List<TaskPool> m_allPools = Collections.synchronizedList(new LinkedList<TaskPool>());

    public TaskPool
    (
    	TaskPoolSettings settings
    )
        throws PssInternalException 
    {
    	m_stop = true; 
        m_settings = settings;
        m_isMainThread = MainThread.isMainThread();
    }


    @Override
    public synchronized void start() throws PssInternalException 
    {
    	TaskPoolsLogger.getLogger().fine("starting pool " +  m_settings.getName());
      
    	if (!m_stop)
        {
    		return;
        }
      
        m_stop = false;
        m_workingThreadsAmount = 0;
		m_liveThreadsAmount = 0;

		launchThreads();
		
		m_allPools.add(this);
    }

	private void launchThreads()
        throws PssInternalException 
    {
    	// Example: 3 queued tasks, min 2 and max 4 give 5, which is capped to 4 threads.
    	int startAmount = m_queue.size() + m_settings.getThreadAmountMin();
    	if (startAmount > m_settings.getThreadAmountMax())
    	{
    		startAmount = m_settings.getThreadAmountMax();
    	}
      
      	for (int i = 0; i < startAmount; i++)
        {
        	startWorkerThread();
        }
    }

	private void startWorkerThread()
		throws InfraException 
    {
		TaskPoolWorker worker = new TaskPoolWorker(this, m_monitor, m_isMainThread);
        try
        {
			Thread thread = new Thread(worker);
			thread.setDaemon(true);
			thread.start();
		}
		catch (Throwable e)
        {
			throw new InfraException(e, "unable to start thread");
		}
        
		updateWorkerAlive(1);
	}


	@Override
    public synchronized void addTask(Runnable task)
    	throws PssInternalException 
    {
		if (TaskPoolsLogger.getLogger().isLoggerLevelEnabled(Level.FINER))
		{
	    	String message;
	    	message = "starting task on pool " +  m_settings.getName();
	    	message += " live " + m_liveThreadsAmount;
	    	message += " working " + m_workingThreadsAmount;
	    	message += " queue " + m_queue.size();    		
	    	message += " max " + m_settings.getThreadAmountMax();
	    	TaskPoolsLogger.getLogger().fine(message, new Exception("debug"));
		}
		
    	// The task is queued even on a stopped pool, and start later counts it when launching
    	// threads.
    	m_queue.addLast(task);

    	if (m_stop)
        {
        	return;
        }
      
    	// Example: live 3, working 2 and queue 1 (this task included) give free 0, so a thread is
    	// added if live is below max.
    	int free = m_liveThreadsAmount - m_workingThreadsAmount;
		free -=  m_queue.size();
		
		if (free <= 0 && m_liveThreadsAmount < m_settings.getThreadAmountMax())
        {
        	try 
        	{
				startWorkerThread();
			} 
        	catch (PssInternalException e) 
			{
				// If no thread can be started, the task is taken back off the queue before the
				// error is passed on.
				m_queue.removeLast();
				throw e;
			}
        }
      
		synchronized (m_monitor)
        {
	        m_monitor.notifyAll();
        }
    }

	public synchronized Runnable getTask()
    {
    	// Taking the task and raising the working count under one lock keeps queue size plus
    	// working count constant for getNumberunFinishedThreads.
    	Runnable task = m_queue.pollFirst();
        if (task != null)
        {
	        updateWorkerWorking(1);
        }
      
        return task;
    }


    public synchronized boolean stopWork()
    {
    	// The decision and the live-count drop happen under one lock, so each idle worker sees the
    	// count left by the previous one that exited.
    	if (needToStop())
        {
			updateWorkerAlive(-1);
			return true;
		}
		
    	return false;
	}
	
	private boolean needToStop()
    {
    	if (m_stop)
        {
    		TaskPoolsLogger.getLogger().fine("needtostop " + m_settings.getName() + " pool stopped - stopping");
    		return true;
    	}
		
		if (!m_queue.isEmpty())
        {
    		TaskPoolsLogger.getLogger().fine("needtostop " + m_settings.getName() + " queue not empty - continue");
    		return false;
    	}

		// Example: live 5, working 1, min 2 and spare max 1 give spare 2, so this worker exits.
		int iSpare = m_liveThreadsAmount - m_workingThreadsAmount;
		iSpare -= m_settings.getThreadAmountMin();
		
		String message;
		message = "needtostop " + m_settings.getName();
		message += " live " + m_liveThreadsAmount;
		message += " working " + m_workingThreadsAmount;
		message += " min " + m_settings.getThreadAmountMin();
		message += " spare " + m_settings.getThreadAmountSpareMax();
		message += " ";
		
    	if (iSpare > m_settings.getThreadAmountSpareMax())
        {
    		TaskPoolsLogger.getLogger().fine(message+"stopping");
    		return true;
    	}
		
    	TaskPoolsLogger.getLogger().fine(message+"continue");
    	return false;
	}

	public TaskPoolSettings getSettings()
    {
    	return m_settings;
	}
	
	public synchronized void updateWorkerWorking(int update)
	{
	    m_workingThreadsAmount += update;
	    // Wakes threads in waitUntilAllComplete so they recheck isFinished.
	    synchronized (this)
        {
	        notifyAll();
        }
	}

    public synchronized int getNumberunFinishedThreads() 
    {
    	return m_queue.size() + m_workingThreadsAmount;
	}
	
	private synchronized void updateWorkerAlive(int update)
    {
    	m_liveThreadsAmount += update;
    }

    public synchronized int getCurrentLiveThreads()
    {
    	return m_liveThreadsAmount;
	}

	public synchronized int getCurrentWorkingThreads()
    {
    	return m_workingThreadsAmount;
	}

	@Override
	public void stop(long timeoutMillisec)
	{
	    stopWhileRunning(timeoutMillisec);
	}
	
	@Override
	public void stopWhileRunning(long timeoutMillisec)
	{
		TaskPoolsLogger.getLogger().fine("stopping pool " +  m_settings.getName());
		
		if (m_stop)
		{
			return;
		}
		
		// Once the flag is set, each worker's next stopWork call returns true.
		m_stop = true;
		
		boolean firstTime = true;
		long startTime = System.currentTimeMillis();
		
		synchronized (m_monitor)
		{
			m_monitor.notifyAll();
		}
		
		// Workers that had not yet begun waiting are notified again each round. Rounds after the
		// first sleep 200 ms, and the loop stops once timeoutMillisec has passed, even with
		// threads still alive.
		while (getCurrentLiveThreads() > 0)
		{
			synchronized (m_monitor)
			{
				m_monitor.notifyAll();
			}
			
			if (!firstTime)
			{
				EnhancedTime.sleep(200);
			}
			
			firstTime = false;
			
			long diff = System.currentTimeMillis() - startTime;
			if (diff > timeoutMillisec)
			{
				break;
			}
		}
		
		// The pool leaves the static list even when the wait ran out of time.
		m_allPools.remove(this);
	}
	
    public static void listAll(PrintStream out)
    {
		if (m_allPools == null)
		{
			out.println("No pools defined");
			return;
		}
		
		// iterating a synchronized list requires holding its lock
		synchronized (m_allPools)
		{
			for (TaskPool pool : m_allPools)
			{
				pool.printStatus(out);
			}
		}
    }
    
    public void printStatus(PrintStream out)
    {
		out.println();
		m_settings.print(out);
		out.println("Current live      : " + m_liveThreadsAmount);
		out.println("Current working   : " + m_workingThreadsAmount);
		out.println();
    }

    private synchronized boolean isFinished()
    {
    	if(m_queue.isEmpty() && m_workingThreadsAmount == 0) 
    	{
    		return true;
    	}
    	
    	return false;
    }

	@Override
	public void waitUntilAllComplete(boolean stopPool) 
	{
		// Returns at once on a stopped or never-started pool. Otherwise it waits on the pool, up
		// to five seconds per round, until the queue is empty and no task is running.
		while (!m_stop)
		{
			if(isFinished())
			{
				if (stopPool)
				{
					stop(0);
				}
                return;
            }
            
            synchronized(this) 
            {
                try 
                {
                    wait(5000);  
                }
                catch (InterruptedException e) 
                {
                }
            }                   
        }		
	}
	
	@Override
	public void setHandleThreadName(boolean handle) throws PssInternalException
	{
		// Each worker reads this before every task; when it is false, worker threads keep their
		// names.
		m_handleThreadName = handle;
	}
	
	public boolean isHandleThreadName()
	{
		return m_handleThreadName;
	}

}
