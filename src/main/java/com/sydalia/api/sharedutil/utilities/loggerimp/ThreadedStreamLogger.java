/*
 * Prints trace records to standard error: a header with context, level and thread name, then the
 * object and the stack trace when each is non-null; the method is synchronized, so calls on one
 * instance do not interleave their lines.
 */
package com.sydalia.api.sharedutil.utilities.loggerimp;

import com.sydalia.shared.logger.Level;

public class ThreadedStreamLogger extends StreamLogger
{
  public ThreadedStreamLogger() {}
  
  public ThreadedStreamLogger(int levelThreshold, String context)
  {
    super(levelThreshold, context);
  }
  
  public synchronized void trace(String contextName, Level level, Throwable e, Object obj)
  {
    // Records refused by the inherited isOK check print nothing at all.
    if (!isOK(contextName, level)) {
      return;
    }
    String msg = 
      "[ Contex=" + contextName + ", Level=" + level + ", Thread=" + Thread.currentThread().getName() + " ]";
    System.err.println(msg);
    if (obj != null) {
      System.err.println(obj);
    }
    if (e != null) {
      e.printStackTrace(System.err);
    }
  }
}
