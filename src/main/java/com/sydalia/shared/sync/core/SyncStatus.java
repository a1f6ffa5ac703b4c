package com.sydalia.shared.sync.core;

import com.sydalia.shared.util.locking.MutexObject;

/**
 * This class represents the status of the sync for a sync key.
 * It holds two mutexes:
 *
 * m_waitForRun is set when the running sync finishes; callers that find a sync
 * running wait on it instead of running the sync themselves.
 *
 * m_waitForComplete is set when the waiting flag is cleared.
 */


public class SyncStatus
{
    private boolean m_isRunning;
    private boolean m_isWaiting;
    private Throwable m_syncException = null;

    public MutexObject m_waitForRun = new MutexObject();
    public MutexObject m_waitForComplete = new MutexObject();

    public boolean getIsRunning()
    {
        return m_isRunning;
    }

    public boolean getIsWaiting()
    {
        return m_isWaiting;
    }

    public Throwable getSyncException()
    {
        return m_syncException;
    }

    /**
     * This setter is not synchronized; SyncSemaphore changes it only inside its static
     * synchronized methods.
     */
    public void setIsRunning(boolean isRunning)
    {
        m_isRunning = isRunning;
    }

    /**
     * Clearing the flag sets m_waitForComplete and releases a caller blocked in
     * waitAndCheckIfToRunSync. Setting it leaves the mutex alone.
     */
    public synchronized void setIsWaiting(boolean isWaiting)
    {
        m_isWaiting = isWaiting;
        if (!isWaiting)
        {
            m_waitForComplete.set();
        }
    }
    
    public void setSyncException(Throwable syncException)
    {
        m_syncException = syncException;
    }
}
