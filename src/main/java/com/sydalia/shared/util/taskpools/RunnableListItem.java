/*
 * Base class for tasks that record their own outcome. run calls the subclass's doWork, stores any
 * Throwable instead of letting it escape, marks the item done and wakes threads waiting on it.
 * Callers wait with runnableWaitUntilDone and rethrow a stored error through runnableVerifyOk.
 * runnableReset clears both flags before the item runs again.
 */
package com.sydalia.shared.util.taskpools;

import com.sydalia.shared.exception.InfraException;
import com.sydalia.shared.exception.PssInternalException;

public abstract class RunnableListItem
    implements Runnable
{
    private Throwable     m_error = null;
    private boolean       m_done = false;

	protected abstract void doWork() throws Exception;
	
	 
	@Override
	public void run()
	{
    	try
    	{
    		doWork();
    	}
    	catch(Throwable e)
    	{
      		m_error = e;
      	}

		m_done = true;
		
		synchronized(this)
		{
			notifyAll();	
		}
    }
    
    public void runnableReset() throws PssInternalException
    {
        m_done = false;
    	m_error = null;
    }
    
    public void runnableVerifyOk() throws PssInternalException
    {
        if (m_error != null)
        {
            throw new InfraException(m_error, "error in runnable task");
        }
    }

    
    public void runnableWaitUntilDone(boolean checkError) throws PssInternalException
    {
    	// The done flag is rechecked after each wait of at most five seconds, so a notify sent
    	// before this thread starts waiting delays it but does not leave it waiting forever.
    	while (!m_done)
    	{
    		synchronized(this)
    		{
        		try
    			{
        			wait(5 * 1000);	
    			}
        		catch(Exception e)
        		{
        		}
    		}
    	}
    	
    	if (checkError)
    	{
			runnableVerifyOk();
    	}
    }

    
    public Throwable runnableGetError()
    {
    	return m_error;
    }
    
    public boolean runnableIsDone()
    {
        return m_done;
    }
}
