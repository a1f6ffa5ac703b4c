/*
 * Appends the calling thread's name to each message given to either trace overload, then forwards
 * it with the other arguments unchanged to I3FileLogger's trace; both overloads are synchronized
 * on this instance.
 */
package com.sydalia.api.sharedutil.utilities.loggerimp;

import com.sydalia.shared.logger.Level;

public class ThreadedI3FileLogger extends I3FileLogger
{
  public ThreadedI3FileLogger() {}
  
  public ThreadedI3FileLogger(String productCode, String installationCode, String technologyCode, String instanceName)
  {
    super(productCode, installationCode, technologyCode, instanceName);
  }
  
  public synchronized void trace(String context, Level level, String id, Object message, Object[] dumpableObjects)
  {
    // A null message becomes an empty string, so the thread line is still logged; message "x" on
    // thread main yields "x\r\nThread:main\r\n".
    String msg = (message != null ? message.toString() : "") + "\r\nThread:" + Thread.currentThread().getName() + "\r\n";
    super.trace(context, level, id, msg, dumpableObjects);
  }
  
  public synchronized void trace(String context, Level level, String id, Object message, Object[] params, Object[] dumpableObjects)
  {
    String msg = (message != null ? message.toString() : "") + "\r\nThread:" + Thread.currentThread().getName() + "\r\n";
    super.trace(context, level, id, msg, params, dumpableObjects);
  }
}
