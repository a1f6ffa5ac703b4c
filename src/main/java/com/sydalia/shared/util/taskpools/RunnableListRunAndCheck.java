/*
 * Runs a list of RunnableListItem objects on a fresh TaskPool sized from a number or a registry
 * value, and can wait for them and rethrow a recorded error. Items are added first. run then
 * creates and starts the pool, queues every item, and waits in a finally block.
 * waitUntilAllComplete uses the pool that run created, so run must be called before it.
 */
package com.sydalia.shared.util.taskpools;

import com.sydalia.shared.exception.PssInternalException;
import com.sydalia.shared.registry.QuickRegistry;

import java.util.LinkedList;
import java.util.List;

public class RunnableListRunAndCheck
{
    private int                             m_poolSize;
    private LinkedList<RunnableListItem>    m_items = new LinkedList<RunnableListItem>();
    private TaskPool						m_pool;
    
    public RunnableListRunAndCheck(String sizeRegistryPath) throws PssInternalException
    {
        m_poolSize = QuickRegistry.getValueInt(sizeRegistryPath);
    }
    
    public RunnableListRunAndCheck(int poolSize) throws PssInternalException
    {
        m_poolSize = poolSize;
    }
    
    public void addItem(RunnableListItem item)
    {
        m_items.add(item);
    }
    
    public void runAndCheck(boolean stopPool) throws PssInternalException
    {
	    run(stopPool, true);
	    
		// Items are checked in list order, so the exception raised wraps the error of the first
		// failed item in the list.
		for (RunnableListItem item : m_items)
	    {
	        item.runnableVerifyOk();
	    }
	}
	
    public void run(boolean stopPool, boolean waitUntilCompleted) throws PssInternalException
    {
    	// Minimum and spare counts are zero, so threads start only as tasks arrive, up to
    	// m_poolSize, and idle ones exit.
    	TaskPoolSettings settings = new TaskPoolSettings("runnable-list", 0, m_poolSize, 0);
        m_pool = new TaskPool(settings);
        m_pool.start();
        
        try
        {
			for (RunnableListItem item : m_items)
		    {
	            m_pool.addTask(item);
			}
			
		}
		finally
		{
			if (waitUntilCompleted)
			{
				m_pool.waitUntilAllComplete(stopPool);
			}
		}
    }
    
    public void waitUntilAllComplete(boolean stopPool)
    {
    	m_pool.waitUntilAllComplete(stopPool);
    }
    
    public List<RunnableListItem> getAll()
    {
    	return m_items;
    }
}
