/*
 * Holds a first-in-first-out queue of ProxyRequestMessage objects for one proxy and client
 * requestor pair, and delivers them from its own run loop. The whole object is persisted by Java
 * serialization into a per-pair backup file. The loop peeks at the head message, sends it with
 * RequestDispatcher.sendAndReceive, and removes it only after a response without an error. After
 * an error response it sleeps for a registry-configured interval before retrying; when the queue
 * is empty it polls every two seconds. addMessage rewrites the backup after each add, syncBackup
 * deletes the file once the queue is empty, and destroy writes a final backup before stopping the
 * loop.
 */
package com.sydalia.infra.main.core.dispatch;

import com.sydalia.infra.message.entities.JaxbError;
import com.sydalia.shared.exception.InfraException;
import com.sydalia.shared.exception.PssInternalException;
import com.sydalia.shared.registry.QuickRegistry;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.io.Serializable;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;

/**
 * This class represents a thread in which messages are sent from the main server to the proxies. This class also
 * controlls backup and recovery of the messages in order not to loose any message.
 * 
 */

public class ProxyRequestQueueThread implements Runnable, Serializable
{

    private static final long serialVersionUID = -1761127123693644460L;

    /**
     * Together with the requestor parameters, this forms both the map key and the backup file
     * name; both values are serialized, so a restored object keeps its identity.
     */
    private Integer m_proxyId;
    private ClientRequestorParameters m_clientRequestorParams;

    /**
     * A concurrent queue because addMessage callers and the run loop use it from different
     * threads.
     */
    private Queue<ProxyRequestMessage> m_queue = new ConcurrentLinkedQueue<ProxyRequestMessage>();

    /**
     * Volatile so the run loop sees the write made in destroy. destroy backs up before setting the
     * flag, so a restored queue comes back with the flag false and runs.
     */
    private volatile boolean m_killed = false;
    public static final String QUEUE_BACKUP_PREFIX = "queue-backup-";
    /**
     * A relative path, so Java resolves it against the process working directory.
     */
    public static String BACKUP_FOLDER_NAME = "products/i3fp/main/dispatch";

    public static ProxyRequestQueueThread getInstance(Integer proxyId,
            ClientRequestorParameters clientRequestorParams) throws PssInternalException
    {
        // A backup file for the same key wins over a new empty queue, so messages left from an
        // earlier run are kept.
        ProxyRequestQueueThread proxyRequestQueueThread = loadQueueFromBackup(proxyId, clientRequestorParams);

        if (proxyRequestQueueThread == null)
        {
            proxyRequestQueueThread = new ProxyRequestQueueThread(proxyId, clientRequestorParams);
        }
        return proxyRequestQueueThread;
    }

    private ProxyRequestQueueThread(Integer proxyId, ClientRequestorParameters clientRequestorParams)
    {
        m_proxyId = proxyId;
        m_clientRequestorParams = clientRequestorParams;
    }

    /**
     * Create a message queue based on a backup file
     * 
     * @param proxyId
     * @param clientRequestorParams
     * @return The loaded queue, or null if there is no backup file
     * @throws PssInternalException
     */
    private static ProxyRequestQueueThread loadQueueFromBackup(Integer proxyId,
            ClientRequestorParameters clientRequestorParams) throws PssInternalException
    {
        File file = new File(getBackupFileName(proxyId, clientRequestorParams));
        return loadQueueFromBackup(file);
    }

    protected static ProxyRequestQueueThread loadQueueFromBackup(File file) throws PssInternalException
    {
        try
        {
            // A missing file returns null, which getInstance reads as "no backup".
            if (!file.exists())
            {
                return null;
            }

            InputStream inputStream = new FileInputStream(file);

            try
            {
                ObjectInputStream objInputSream = new ObjectInputStream(inputStream);
                // Deserializes the whole thread object, including its ids, kill flag and pending
                // messages.
                return (ProxyRequestQueueThread) objInputSream.readObject();
            }
            finally
            {
                // Closing the file stream in finally releases the file even when readObject
                // throws.
                inputStream.close();
            }
        }
        catch (IOException e)
        {
            MainDispatchLogger.getLogger().severe("1002805", e);
            throw new PssInternalException("Error loading queue backup from file", e);
        }
        catch (ClassNotFoundException e)
        {
            MainDispatchLogger.getLogger().severe("1002805", e);
            throw new PssInternalException("Error loading queue backup from file", e);
        }
    }

    /**
     * Run method of the thread. This function is called upon thread creation
     * 
     * @see java.lang.Runnable#run()
     */
    public void run()
    {

        // Each pass sends one message, sleeps the retry interval, or sleeps two seconds; the flag
        // is checked only between passes.
        while (!killed())
        {
            handleNextMessage();
        }
    }

    private boolean killed()
    {
        return m_killed;
    }

    /**
     * Waits the time interval for the next retry.
     */
    private void waitRetryIterval()
    {
        // The 60000 ms default stays in use whenever the registry lookup throws.
        int sleepMillis = 60000;
        try
        {
            sleepMillis = QuickRegistry
                    .getValueInt("/registry/products/infrastructure/main/settings/dispatcher/queue-sleep-interval");
        }
        catch (PssInternalException e)
        {
        }

        try
        {
            Thread.sleep(sleepMillis);
        }
        catch (InterruptedException e)
        {
            // An interrupt only ends this wait early and is logged; the loop carries on.
            MainDispatchLogger.getLogger().severe("1002804", e);
        }
    }

    /**
     * This methos sends the next message in the queue and retrieves the response message. If sending fails it keeps
     * the message and waits the retry interval before it retries.
     */
    private void handleNextMessage()
    {
        ProxyRequestMessage message;
        // Peek rather than poll keeps the message at the head, and in the backup, until delivery
        // succeeds.
        if ((message = m_queue.peek()) != null)
        {
            try
            {
                ProxyResponseMessage response = RequestDispatcher.sendAndReceive(this.m_proxyId, message);

                if (!response.hasError())
                {
                    // A JaxbError reply still counts as delivered: it is logged as severe, and the
                    // message is removed and not retried.
                    if (response.getResponse() instanceof JaxbError)
                    {
                        MainDispatchLogger.getLogger().severe("1002808",
                                new Exception(((JaxbError) response.getResponse()).getDescription()));
                    }

                    // syncBackup only deletes the file once the queue is empty; it does not
                    // rewrite the file for a shorter queue.
                    m_queue.remove();
                    syncBackup();
                }
                else
                {
                    // Go to sleep
                    MainDispatchLogger.getLogger().warning("1002809", response.m_exception);
                    // An error response leaves the message at the head, so the same message is
                    // sent again after the sleep.
                    waitRetryIterval();
                }
            }
            catch (PssInternalException e)
            {
                // An exception from sendAndReceive is only logged; the next pass retries at once,
                // without the retry sleep.
                MainDispatchLogger.getLogger().severe("1002806", e);
            }
        }
        else
        {
            try
            {
                // With nothing pending, any leftover backup file is removed before the two-second
                // poll sleep.
                syncBackup();
                Thread.sleep(2000);
            }
            catch (InterruptedException e)
            {
                MainDispatchLogger.getLogger().severe("1002804", e);
            }
            catch (PssInternalException e)
            {
                MainDispatchLogger.getLogger().severe("1002806", e);
            }
        }
    }

    /**
     * Getter for the message queue
     * 
     * @return The message queue
     */
    private Queue<ProxyRequestMessage> getQueue()
    {
        return m_queue;
    }

    /**
     * Adds a message to the dispatcher queue
     * 
     * @param proxyRequestMessage
     * @throws PssInternalException
     */
    public void addMessage(ProxyRequestMessage proxyRequestMessage) throws PssInternalException
    {
        this.getQueue().add(proxyRequestMessage);
        // The message is already in memory before the file is written; if backup throws, it stays
        // queued and the exception reaches the caller.
        backup();

        MainDispatchLogger.getLogger().fine(
                "Dispatcher queue " + this.m_clientRequestorParams.getClientRequestorId() + "-" + this.m_proxyId
                        + ", message added and queue backup done.");
    }

    /**
     * 
     * Removes the head message from the dispatcher queue
     * 
     * @throws PssInternalException
     */
    public void removeHeadMessage() throws PssInternalException
    {
        // An empty queue makes this a no-op, so no exception is thrown and the file is not
        // touched.
        if (this.m_queue.peek() == null)
            return;

        this.m_queue.remove();
        syncBackup();

        MainDispatchLogger.getLogger().fine(
                "Dispatcher queue " + this.m_clientRequestorParams.getClientRequestorId() + "-" + this.m_proxyId
                        + ", head message was removed.");
    }

    /**
     * Describes the queue: its backup file, size and pending messages
     * 
     * @return The queue description
     */
    public String getQueueInfo() throws PssInternalException
    {
        StringBuffer sb = new StringBuffer();
        sb.append("Queue backup file - ").append(getBackupFileName(this.m_proxyId, this.m_clientRequestorParams))
                .append("\n ");

        // Each pending message is printed through its toString, which marshals JAXB messages or
        // prints XML documents.
        if (this.m_queue.peek() != null)
        {
            sb.append("Queue size - ").append(this.m_queue.size()).append("\n");

            for (ProxyRequestMessage message : this.m_queue)
            {
                sb.append("Message pending - ").append(message.toString());
                sb.append("\n");
            }
        }
        else
        {
            sb.append("Queue is empty ");
        }

        MainDispatchLogger.getLogger().fine(sb.toString());

        return sb.toString();
    }

    /**
     * Backup a queue to a local file that should be used later for recovery.
     * 
     * @throws PssInternalException
     */
    private synchronized void backup() throws PssInternalException
    {
        // Overwrites the file with the full current state. It is synchronized on the same lock as
        // syncBackup, so a write and a delete never interleave.
        File file = new File(getBackupFileName(this.m_proxyId, this.m_clientRequestorParams));
        try
        {
            OutputStream outputStream = new FileOutputStream(file);
            try
            {
                ObjectOutputStream objOutputStream = new ObjectOutputStream(outputStream);

                // Serializes the queue's contents too, so every message payload must be
                // Serializable; otherwise writeObject throws an IOException and the catch below
                // deletes the file.
                objOutputStream.writeObject(this);
                objOutputStream.close();
            }
            finally
            {
                outputStream.close();
            }

        }
        catch (IOException e)
        {
            // Removes a partly written file so a later load does not read a truncated backup.
            file.delete();
            MainDispatchLogger.getLogger().severe("1002807", e);
            throw new PssInternalException("Error backing up the message queue to a file", e);
        }

    }

    public static String getBackupFileName(Integer proxyId, ClientRequestorParameters clientRequestorParams)
            throws PssInternalException
    {
        // Creates the backup folder on demand (with any missing parents, via mkdirs). A resulting name looks
        // like "products/i3fp/main/dispatch/queue-backup-7-X".
        File dir = new File(BACKUP_FOLDER_NAME);
        if (!dir.exists())
            dir.mkdirs();

        // Depends only on proxy id and requestor id, the same key as the factory map, which lets
        // the factory rebuild the key from the file name.
        return BACKUP_FOLDER_NAME + "/" + QUEUE_BACKUP_PREFIX
                + ProxyRequestQueueFactory.getQueueThredId(proxyId, clientRequestorParams);
    }

    public void destroy() throws PssInternalException
    {
        // If the queue is empty, syncBackup deletes the file that was just written; otherwise the
        // file stays for recover(). The kill flag is set last.
        backup();
        syncBackup();
        this.m_killed = true;
    }

    private void syncBackup() throws PssInternalException
    {
        // This lock is shared with the synchronized backup method.
        synchronized (this)
        {
            if (m_queue.size() == 0)
            {
                File backupFile = new File(getBackupFileName(this.m_proxyId, this.m_clientRequestorParams));
                if (backupFile.exists())
                {
                    MainDispatchLogger.getLogger().fine(
                            "Dispatcher queue " + m_clientRequestorParams.getClientRequestorId() + "-"
                                    + this.m_proxyId + " is empty, backup file deleted.");
                    boolean rc = backupFile.delete();
                    if (!rc)
                    {
                        throw new InfraException(new Exception("Problem deleting the backup file"),
                                "Problem deleting the backup file");
                    }
                }
            }
        }
    }

}
