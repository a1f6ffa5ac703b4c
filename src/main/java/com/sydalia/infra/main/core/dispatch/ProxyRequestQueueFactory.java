/*
 * Keeps a static map of queue threads keyed by "proxyId-clientRequestorId". Each queue is started
 * on its own Thread the first time it is requested, or when it is restored from a backup file by
 * recover(). Every public method first rejects callers that are not both in the main JVM and on
 * the main thread. Lookup by File only finds queues that recover() or an earlier key-based call
 * has already put in the map.
 */
package com.sydalia.infra.main.core.dispatch;

import com.sydalia.infra.main.core.threads.MainThread;
import com.sydalia.shared.exception.PssInternalException;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

public class ProxyRequestQueueFactory
{

    /**
     * Joins proxy id and client requestor id into the map key; proxy 7 with requestor id "X" gives
     * "7-X".
     */
    private final static String SEPERATOR = "-";

    private static Map<String, ProxyRequestQueueThread> m_queueThreads = new HashMap<String, ProxyRequestQueueThread>();

    public static ProxyRequestQueueThread getRequestQueueInstance(Integer proxyId,
            ClientRequestorParameters clientRequestorParams) throws PssInternalException
    {
        verifyMainJvm();

        // On a miss, getInstance first tries a backup file for the same key and only otherwise
        // creates an empty queue, so pending messages survive a restart.
        ProxyRequestQueueThread queueThread = m_queueThreads.get(getQueueThredId(proxyId, clientRequestorParams));
        if (queueThread == null)
        {
            queueThread = ProxyRequestQueueThread.getInstance(proxyId, clientRequestorParams);
            // The thread is started before the queue is stored, so its run loop may already be
            // sending when the caller gets it back.
            new Thread(queueThread).start();

            m_queueThreads.put(getQueueThredId(proxyId, clientRequestorParams), queueThread);
        }
        return queueThread;
    }

    private static void verifyMainJvm() throws PssInternalException
    {
        if (!(MainThread.isMainJvm() && MainThread.isMainThread()))
        {
            throw new PssInternalException(
                    "ProxyRequestQueueFactory can be accessed only from the Main JVM and Main thread !!");
        }

    }

    public static ProxyRequestQueueThread getRequestQueueInstance(File file) throws PssInternalException
    {
        verifyMainJvm();

        // The key is derived from the file name, so the file must be named the way
        // getBackupFileName builds it.
        ProxyRequestQueueThread queueThred = m_queueThreads.get(getQueueThreadId(file));
        if (queueThred == null)
        {
            throw new PssInternalException("Queue was not found for backup file - " + file.getName());
        }
        return queueThred;
    }

    protected static String getQueueThredId(Integer proxyId, ClientRequestorParameters clientRequestorParams)
    {
        return proxyId + SEPERATOR + clientRequestorParams.getClientRequestorId();
    }

    private static String getQueueThreadId(File file)
    {
        String fileName = file.getName();
        // Strips the backup prefix; "queue-backup-7-X" yields "7-X", the same key getQueueThredId
        // builds.
        return fileName.substring(ProxyRequestQueueThread.QUEUE_BACKUP_PREFIX.length());
    }

    /**
     * Recover the queues from their backup files and add them to the map.
     * 
     * @throws PssInternalException
     */
    public static void recover() throws PssInternalException
    {
        verifyMainJvm();

        File backupFolder = new File(ProxyRequestQueueThread.BACKUP_FOLDER_NAME);

        if (backupFolder.exists())
        {
            // Each file in the folder is treated as a queue backup; a file that fails to load is
            // logged and skipped so the remaining queues still recover.
            for (File file : backupFolder.listFiles())
            {
                try
                {
                    ProxyRequestQueueThread requestQueue = ProxyRequestQueueThread.loadQueueFromBackup(file);
                    new Thread(requestQueue).start();

                    // HashMap.put replaces any queue already stored under the same key.
                    m_queueThreads.put(getQueueThreadId(file), requestQueue);

                    MainDispatchLogger.getLogger().fine(
                            "Request message queue was loaded succesfuly from backup file - " + file.getName());
                }
                catch (PssInternalException e)
                {
                    MainDispatchLogger.getLogger().severe("1002805", e);
                }
            }
        }
    }

}
