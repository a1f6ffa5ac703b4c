/*
 * Scans a sync directory for XML files, classifies each by markers in its path into a
 * FilePriority, sorts the list and runs consecutive files of equal priority through one
 * SyncFilesWorker per group, one group after another. run() and startLocalSync() both start the
 * work on a new instance, either on a separate thread or on the caller's thread. doWork holds a
 * process-wide lock for the whole pass and does nothing unless the Controller allows the "Sync"
 * task. The overall result is recorded in a failure indication file, which is written on failure
 * and deleted on success.
 */
package com.sydalia.shared.sync.core;

import com.sydalia.shared.exception.PssInternalException;
import com.sydalia.shared.logger.LogService;
import com.sydalia.shared.logger.Logger;
import com.sydalia.shared.sync.SyncLogger;
import com.sydalia.shared.util.controller.Controller;
import com.sydalia.shared.util.locking.SynchronizedAction;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Collections;
import java.util.LinkedList;

public class SyncRunner implements Runnable
{

    /**
     * Directory relative to the working directory; it becomes each new instance's m_syncPath.
     */
    public static final String SYNC_PATH = "./products/i3fp/sync" + File.separator + "etc";
    private static Logger logger = LogService.loadLogger("com.sydalia.shared.sync", null, "IN", "INBA", null, null, false, "infra.sync");
    public static final String CONTROLLER_TASK_NAME = "Sync";
    public static final String CONTROLLER_TASK_NAME_SYNC_TO_PW = "SyncToPw";
    public static final String MAIN = "MAIN";
    private static final String INFRA_PW_DIFF = "IN_PW_SYNC_DIFF";
    private static final String PW_FORESIGHT_DIFF = "PW_FS_SYNC_DIFF";
    private static final String INFRA_EVENTS = "IN_IN_SYNC_DIFF";
    private static final String INFRA_PW_NOTIFY = "IN_IN_SYNC_NOTIFY";
    private static final String DIM = "DIM";
    private static final String FILE_EXT = ".xml";

    /**
     * When false, performSyncFiles skips every file whose path contains MAIN.
     */
    private boolean m_includeMainToProxy;
    /**
     * When true, doWork logs errors and asks the Controller to retest the task instead of
     * throwing.
     */
    private boolean m_suppressError;
    /**
     * Chooses between running inline and on a background thread, and also lets IN_PW_SYNC_DIFF
     * files take the m_isFull flag.
     */
    private boolean m_waitToComplete;
    private boolean m_isFull;
    private String m_syncPath;

    // serializes all sync runs in this process
    private static volatile SynchronizedAction m_synchronizer = new SynchronizedAction();

    public SyncRunner()
    {
        // Defaults are: include main files, suppress errors, run in the background, not full.
        this(true, true, false, false);
    }

    public SyncRunner(boolean includeMainToProxy, boolean suppressError, boolean waitToComplete, boolean isFull)
    {
        m_includeMainToProxy = includeMainToProxy;
        m_suppressError = suppressError;
        m_waitToComplete = waitToComplete;
        m_isFull = isFull;
        m_syncPath = SYNC_PATH;
    }

    @Override
    public void run()
    {
        try
        {
            // run on a fresh instance so no state is shared between runs
            SyncRunner runner = new SyncRunner(m_includeMainToProxy, m_suppressError, m_waitToComplete, m_isFull);
            runner.doWork();
        }
        catch (Exception ex)
        {
            // run() cannot throw checked exceptions, so any failure that doWork throws (only
            // possible when errors are not suppressed) is only logged here.
            SyncLogger.getLogger().warning("1001101", ex);
        }
    }

    public void startLocalSync() throws PssInternalException
    {
        SyncRunner sync = new SyncRunner(m_includeMainToProxy, m_suppressError, m_waitToComplete, m_isFull);
        // Without waiting, errors reach run()'s catch and are logged; when waiting, doWork runs on
        // this thread and its PssInternalException reaches the caller.
        if(!m_waitToComplete)
        {
            Thread thread = new Thread(sync, "SyncLaunch");
            thread.start();
        }
        else
        {
            sync.doWork();
        }
    }

    private void doWork() throws PssInternalException
    {
        try
        {
            // The synchronizer is static, so only one doWork proceeds at a time across all
            // instances.
            m_synchronizer.lock();

            if (Controller.getInstance().canRun(CONTROLLER_TASK_NAME))
            {
                LinkedList<SyncFile> syncFiles = getSyncFiles();
                // performSyncFiles batches only adjacent files of equal priority, so this sort by
                // SyncFile's natural order decides how the files are grouped.
                Collections.sort(syncFiles);
                performSyncFiles(syncFiles);
            }

            m_synchronizer.release();
        }
        catch (Exception ex)
        {
            m_synchronizer.release();
            // The lock has already been released above, so throwing here cannot leave it held; the
            // retest and the log happen only on the suppressed path.
            if (!m_suppressError)
            {
                throw new PssInternalException(ex);
            }
            Controller.getInstance().reTest(CONTROLLER_TASK_NAME);
            logger.config("1001101", "error in sync", null, ex);
        }
    }

    private LinkedList<SyncFile> getSyncFiles() throws Exception
    {
        LinkedList<SyncFile> syncFiles = new LinkedList<SyncFile>();
        File[] files = new File(m_syncPath).listFiles();
        for (File file : files)
        {
            // The checks below use the full path, so a marker in the directory part also matches.
            String fileName = file.getPath();
            if (fileName.endsWith(FILE_EXT))
            {
                FilePriority filePriority = FilePriority.PRODUCTS;
                // The first match wins: for example, "100_7_MAIN_IN_SYNC_DIFF.xml" also contains
                // IN_IN_SYNC_DIFF, but it is classed as MAIN.
                if (fileName.indexOf(MAIN) != -1)
                {
                    filePriority = FilePriority.MAIN;
                }
                else if ((fileName.indexOf(INFRA_PW_DIFF) != -1) || (fileName.indexOf(INFRA_EVENTS) != -1))
                {
                    filePriority = FilePriority.INFRA_PW_AND_EVENTS_DIFF;
                }
                else if (fileName.indexOf(INFRA_PW_NOTIFY) != -1)
                {
                    filePriority = FilePriority.INFRA_PW_NOTIFY;
                }
                else if (fileName.indexOf(DIM) != -1)
                {
                    filePriority = FilePriority.DIM;
                }
                else
                {
                    filePriority = FilePriority.PRODUCTS;
                }
                SyncLogger.getLogger().fine("Adding sync file " + fileName);
                syncFiles.add(new SyncFile(fileName, filePriority));
            }
        }
        return syncFiles;
    }

    private void performSyncFiles(LinkedList<SyncFile> syncFiles) throws PssInternalException
    {
        // A worker runs only when the next file's priority differs or the list ends, so groups run
        // one after another in list order.
        SyncFilesWorker syncFilesWorker = null;
        boolean isSuccess = true;
        FilePriority lastFilePriority = null;
        for (SyncFile syncFile : syncFiles)
        {
            // skip main files unless main is synced to the proxy
            if (syncFile.getFileName().indexOf(MAIN) != -1 && !m_includeMainToProxy)
            {
                continue;
            }
            // The null checks make the first kept file start the first worker.
            if (syncFilesWorker == null || lastFilePriority == null || (!lastFilePriority.equals(syncFile.getFilePriority())))
            {
                // A failed group clears isSuccess, but the remaining groups still run.
                if (syncFilesWorker != null && (!syncFilesWorker.doWork()))
                {
                    isSuccess = false;
                }
                syncFilesWorker = new SyncFilesWorker();
                lastFilePriority = syncFile.getFilePriority();
            }
            SyncLogger.getLogger().fine("Adding sync file to worker " + syncFile.getFileName());
            // Only IN_PW_SYNC_DIFF and PW_FS_SYNC_DIFF files can get full=true. For example, with
            // m_isFull true and waiting off, a PW_FS_SYNC_DIFF file gets true and a DIM file gets
            // false.
            if (m_waitToComplete && syncFile.getFileName().indexOf(SyncRunner.INFRA_PW_DIFF) != -1)
            {
                syncFilesWorker.addFile(syncFile.getFileName(), m_isFull);
            }
            else if(m_isFull && (syncFile.getFileName().indexOf(SyncRunner.INFRA_PW_DIFF) != -1 || syncFile.getFileName().indexOf(SyncRunner.PW_FORESIGHT_DIFF) != -1))
            {
                syncFilesWorker.addFile(syncFile.getFileName(), m_isFull);
            }
            else
            {
                syncFilesWorker.addFile(syncFile.getFileName(), false);
            }
        }
        // Runs the last group. With no kept files there is no worker, isSuccess stays true and the
        // indicator is deleted.
        if (syncFilesWorker != null && (!syncFilesWorker.doWork()))
        {
            isSuccess = false;
        }
        handleIndicationFile(isSuccess);
    }

    private void handleIndicationFile(boolean isSuccess)
    {
        try
        {
            // A fixed path, independent of m_syncPath.
            File indFile = new File("./products/i3fp/sync/failure_indication");
            if (!isSuccess)
            {
                try (FileOutputStream fout = new FileOutputStream(indFile))
                {
                    // The file holds the failure time as decimal epoch milliseconds in UTF-8 text.
                    fout.write(new Long(System.currentTimeMillis()).toString().getBytes("UTF-8"));
                }
            }
            else
            {
                indFile.delete();
            }
        }
        catch (Exception ex)
        {
        }
    }

    /**
     * Replaces the directory that getSyncFiles lists for this instance.
     */
    public void setSyncPath(String syncPath)
    {
        m_syncPath = syncPath;
    }

}
