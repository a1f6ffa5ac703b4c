/*
 * Base for tasks whose run ends by setting m_result or m_exception; getResult then returns that
 * result or rethrows the stored failure.
 */
package com.sydalia.autodiscovery.engine.tasks;

public abstract class ADTask implements Runnable 
{

    protected Object m_result;
    protected Throwable m_exception = null;


    public Object getResult() throws Throwable
    {
        if(m_exception == null)
            return m_result;
        else
            throw m_exception;
    }

    /**
	 * @return Returns the exception occured during thread execution
	 */
	public Throwable getException() {
		return m_exception;
	}

        
        


}
