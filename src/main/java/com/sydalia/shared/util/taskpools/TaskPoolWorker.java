/*
 * Loop run by each pool thread: take a task, run it and lower the working count, or, when the
 * queue is empty, ask the pool whether to exit and otherwise wait on the shared monitor. Each pass
 * first resets the main-thread flag and thread name, so a task that changes either does not carry
 * the change into the next.
 */
package com.sydalia.shared.util.taskpools;

import com.sydalia.infra.main.core.threads.MainThread;

public class TaskPoolWorker
	implements Runnable
{
	private TaskPool   m_pool;
	private Object	   m_monitor;
	private boolean	   m_mainThread;

	public TaskPoolWorker
	( 
		TaskPool pool,
		Object monitor,
		boolean isMainThread
    )
    {
    	m_pool = pool;
    	m_monitor = monitor;
    	m_mainThread = isMainThread;
    }
	
	public void setMyName()
	{
        if (!m_pool.isHandleThreadName())
        {
        	return;
        }
        
        String name = m_pool.getSettings().getName();
        Thread.currentThread().setName("TaskPoolTask(" + name + ")");
	}

	 
     @Override
    public void run() 
    {
    	while (true)
        {
    		MainThread.setMainThread(m_mainThread);

    		setMyName();
    		
	        Runnable task = m_pool.getTask();
	        if (task == null)
	        {
	        	if (!waitForPool())
	        	{
	        		return;
	        	}
	        }
	        else
	        {
	        	performTask(task);
	
	        	m_pool.updateWorkerWorking(-1);
	        }
		}
    }

    private boolean waitForPool()
    {
    	if (m_pool.stopWork())
        {
    		return false;
    	}
		
		synchronized(m_monitor)
        {
			try
            {
				// Waits at most 100 seconds, so an idle worker rechecks the queue and its exit
				// rule even without a notify.
				m_monitor.wait(100000);
			}
                catch(InterruptedException e)
            {
            }
        }
		
		return true;
    }

    private void performTask(Runnable task)
    {
        try
        {
	        
    		task.run();
	    }
		catch (Throwable e)
        {
			// A failing task is logged with the pool name and the worker carries on, and run still
			// lowers the working count afterwards.
			String name = m_pool.getSettings().getName();
			
			TaskPoolsLogger.getLogger().warning("1001310", "run task failed", new Object [] {name }, e);
	    }
    }

}
