/*
 * A self-clearing flag lets threads signal each other. set() raises the flag and wakes any
 * waiters, and waitForSet() blocks until the flag is raised, then lowers it.
 */
package com.sydalia.shared.util.locking;

public class MutexObject
{
    private boolean m_isSet = false;

    public void set()
    {
        m_isSet = true;
        synchronized(this)
        {
            notifyAll();
        }
    }

    public boolean isSet()
    {
        return m_isSet;
    }

    public void waitForSet()
    {
        synchronized (this)
        {
            while (!m_isSet)
                try
                {
                    wait();
                }
                catch (InterruptedException e)
                {
                }
            // Only the first woken waiter to retake the lock sees the flag raised. The others loop
            // and wait again.
            m_isSet = false;
        }
    }
}
