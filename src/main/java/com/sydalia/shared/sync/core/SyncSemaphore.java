/*
 * Keeps a static map from SyncUniqueKey to SyncStatus that lets concurrent callers of the same key
 * either run the sync, wait for a running one, or give up. A true result from
 * waitAndCheckIfToRunSync means the caller runs the sync; syncFinished later releases callers
 * blocked on m_waitForRun and clears the running flag, and registerError stores an exception that
 * later waiting callers rethrow. Proxy ids whose sync is disabled are kept both in memory and as
 * empty files named by id under a disable directory, loaded lazily on the first check.
 */
package com.sydalia.shared.sync.core;

import com.sydalia.shared.exception.PssInternalException;

import java.io.File;
import java.io.IOException;
import java.util.Collections;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Set;

/**
 * Coordinates concurrent sync runs that share the same SyncUniqueKey
 * and tracks proxies for which sync is disabled.
 */

public class SyncSemaphore
{
    private static volatile Hashtable<SyncUniqueKey, SyncStatus> m_syncSemaphore = new Hashtable<SyncUniqueKey, SyncStatus>();
    private static volatile Object m_locker = new Object();
    private static volatile Set<Integer> m_proxyiesToIgnore = Collections.synchronizedSet(new HashSet<Integer>());
    private static volatile boolean    m_disabledProxyLoaded = false;

    // May block until a running sync with the same key completes.
    // Returns true if the caller should run the sync itself.
    public static boolean waitAndCheckIfToRunSync(SyncUniqueKey syncUniqueKey, boolean isWaitToComplete, boolean isSuppressError) throws PssInternalException
    {
        boolean            syncShouldRun = true;
        boolean            needToWaitToComplete = false;
        SyncStatus         syncStatus = null;

        synchronized (m_locker)
        {
            if(!m_disabledProxyLoaded)
            {
                loadDisabled();
            }
            // A disabled proxy returns false without creating or changing any status.
            if(m_proxyiesToIgnore.contains(syncUniqueKey.getProxyId()))
            {
                return false;
            }

            // A null result means the key was new or idle and is now marked running, so this
            // caller runs the sync.
            syncStatus = getSyncStatus(syncUniqueKey);
            if (syncStatus != null && syncStatus.getIsWaiting())
            {
                // Another caller is already waiting. A caller that neither waits nor reports
                // errors leaves at once; otherwise it waits for that caller and then does not run.
                if (!isWaitToComplete && isSuppressError)
                {
                    return false;
                }
                syncShouldRun = false;
                needToWaitToComplete = true;
            }
            else if (syncStatus != null)
            {
                // Claim the waiting slot while still holding m_locker.
                syncStatus.setIsWaiting(true);
            }
        }

        // For example, A runs a key, B arrives, claims waiting, blocks on m_waitForRun and runs
        // after A finishes. C, arriving meanwhile, waits on m_waitForComplete and returns false.
        if (syncStatus != null)
        {
            if (needToWaitToComplete)
            {
                syncStatus.m_waitForComplete.waitForSet();
            }
            if (syncStatus.getIsRunning())
            {
                syncStatus.setIsWaiting(true);
                syncStatus.m_waitForRun.waitForSet();
            }
            // Clearing waiting sets m_waitForComplete, which releases callers blocked in the
            // branch above.
            syncStatus.setIsWaiting(false);
        }
        // syncStatus is non-null whenever syncShouldRun is false, since that flag is cleared only
        // in the branch that found a status.
        handleError(syncShouldRun, isSuppressError, syncStatus);
        return syncShouldRun;
    }

    private static synchronized SyncStatus getSyncStatus(SyncUniqueKey syncUniqueKey)
    {
        SyncStatus syncStatus = m_syncSemaphore.get(syncUniqueKey);
        // first time we run this key
        if (syncStatus == null)
        {
            syncStatus = new SyncStatus();
            //the safe method so syncFinished doesnt fail in any case
            syncStatus.setIsRunning(true);  
            m_syncSemaphore.put(syncUniqueKey, syncStatus);
            return null;
        }
        else if (!syncStatus.getIsRunning() && !syncStatus.getIsWaiting())
        {
            syncStatus.setIsRunning(true);
            return null;
        }
        return syncStatus;
    }

    /**
     * Rethrows the exception stored for the key only for callers that did not run and do not
     * suppress errors; nothing in this class clears the stored exception.
     */
    private static void handleError(boolean syncShouldRun, boolean isSuppressError, SyncStatus syncStatus) throws PssInternalException
    {
        if (!syncShouldRun && !isSuppressError && syncStatus.getSyncException() != null)
        {
            throw new PssInternalException(syncStatus.getSyncException());
        }
    }

    /**
     * Marks a key running, creating its status if it is absent.
     */
    public static synchronized void syncStarted(SyncUniqueKey syncUniqueKey)
    {
        SyncStatus syncStatus = m_syncSemaphore.get(syncUniqueKey);
        if (syncStatus == null)
        {
            syncStatus = new SyncStatus();
            m_syncSemaphore.put(syncUniqueKey, syncStatus);
        }
        syncStatus.setIsRunning(true);
    }

    /**
     * The key's status must already exist.
     */
    public static synchronized void syncFinished(SyncUniqueKey syncUniqueKey) throws PssInternalException
    {
        SyncStatus syncStatus = m_syncSemaphore.get(syncUniqueKey);

        syncStatus.m_waitForRun.set(); 

        // entries are kept in the map so the status stays available
        syncStatus.setIsRunning(false);
    }
    
    public static synchronized void registerError(SyncUniqueKey syncUniqueKey, Throwable error)
    {
        SyncStatus syncStatus = m_syncSemaphore.get(syncUniqueKey);
        syncStatus.setSyncException(error);
    }

    public static synchronized void addProxyToIgnoreSync(Integer proxyId) throws PssInternalException
    {
        try
        {
            // A marker file named by the id; if it already exists, the id is still added.
            File file = new File("./products/i3fp/sync/disable/" + proxyId.intValue());
            file.createNewFile();
            m_proxyiesToIgnore.add(proxyId);
        }
        catch(IOException ex)
        {
            throw new PssInternalException(ex);
        }
    }

    public static synchronized void removeProxyToIgnoreSync(Integer proxyId)
    {
        File file = new File("./products/i3fp/sync/disable/" + proxyId.intValue());
        file.delete();
        m_proxyiesToIgnore.remove(proxyId);
    }

    public static synchronized void loadDisabled() throws PssInternalException
    {
        // Each file name must parse as an int, otherwise parseInt throws NumberFormatException.
        File[] files = new File("./products/i3fp/sync/disable").listFiles();
        for(File file : files)
        {
            m_proxyiesToIgnore.add(Integer.parseInt(file.getName()));
        }
        m_disabledProxyLoaded = true;
    }
}
