/*
 * Runs a subclass's work on a daemon thread and lets a caller wait for it with a timeout. start
 * launches the thread and records the start time. run keeps any Throwable and then marks the
 * command completed. waitUntilCompleteOrTimeout throws an InfraException tagged with TIMEOUT_ERROR
 * once the elapsed time exceeds getTimeout, and wraps a stored failure in InfraException. The
 * worker thread is not stopped on timeout.
 */
package com.sydalia.shared.util.locking;

import com.sydalia.shared.exception.InfraException;
import com.sydalia.shared.exception.PssInternalException;

public abstract class ThreadTimedCommand implements Runnable
{
  public static final String TIMEOUT_ERROR=ThreadTimedCommand.class.getSimpleName()+"_TIMEOUT";
  private Throwable m_error;
  private volatile boolean m_completed;
  private long m_startTime;
  
  /**
   * its the responsibility of the implementing class to add timeouts to preformed operations
   * @throws Exception
   */
  protected abstract void performTimedWork() throws Exception;
  protected abstract long getTimeout() throws PssInternalException;
  public void start(String threadName)
  {
    Thread thread=new Thread(this,threadName);
    // Daemon, so a work thread that never finishes does not keep the JVM running.
    thread.setDaemon(true);
    thread.start();
    m_startTime=System.currentTimeMillis();
  }
  
  public void run()
  {
    try
    {
      performTimedWork();
    } catch (Throwable e)
    {
      m_error=e;
    }
    // m_error is written before this volatile write, so a waiter that sees the command completed
    // also sees any error.
    m_completed=true;
    synchronized(this)
    {
      notifyAll();
    }
  }
  
  public void waitUntilCompleteOrTimeout() throws PssInternalException
  {   
    while(!m_completed)        
    {
      long passed=System.currentTimeMillis()-m_startTime;
      // getTimeout is read on every pass, so its value may change while the caller waits.
      long timeout=getTimeout();
      if(passed>timeout)
      {
        InfraException e = new InfraException(null,"timeout "+timeout+" passed");
        e.setInternalData(TIMEOUT_ERROR,true);
        throw e;
      }
      // With a 60000 timeout and 15000 elapsed, the waiting thread is named "timeout in 45000".
      // Its name is not restored afterwards.
      Thread.currentThread().setName("timeout in "+(timeout-passed));
      synchronized(this)
      {
        try
        { 
          // Waiting at most 10000 ms at a time lets the loop recheck the timeout without a notify.
          // With a 15000 timeout the checks fall near 0, 10000 and 20000, so the timeout is thrown
          // at about 20000.
          wait(10000);
        } 
        catch (InterruptedException e)
        {}
      }    
    }
    
    if(m_error!=null)
      throw new InfraException(m_error,"command had failed");
  }
}
