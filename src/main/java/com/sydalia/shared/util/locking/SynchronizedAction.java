/*
 * A lock flag guarded by a private monitor: lock blocks until the flag is clear and then sets it,
 * and release clears it and wakes all waiters. The lock is not reentrant, so a thread that calls
 * lock twice without release blocks itself, and any thread may call release.
 */
package com.sydalia.shared.util.locking;

import com.sydalia.shared.exception.PssInternalException;

public class SynchronizedAction 
{
  private Object m_monitor = new Object();
  private boolean m_locked = false;
  
  public void lock() throws PssInternalException {

    synchronized (m_monitor) {
      while (m_locked) {
        try {
          m_monitor.wait();
        } catch (Exception e) {}
      }
      m_locked = true;
    }
  }

  public void release() throws PssInternalException {

    synchronized (m_monitor) {
      m_locked = false;
      m_monitor.notifyAll();
    }
  }
}
