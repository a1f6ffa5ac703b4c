/*
 * Runs a batch of sync files in parallel and reports overall success. addFile queues one
 * SyncFileWorker per file. doWork creates and starts a task pool and submits every worker before
 * waiting on any, so the files run concurrently, then waits for each in turn.
 */
package com.sydalia.shared.sync.core;

import com.sydalia.shared.exception.PssInternalException;
import com.sydalia.shared.sync.SyncLogger;
import com.sydalia.shared.util.taskpools.TaskPool;
import com.sydalia.shared.util.taskpools.TaskPoolSettings;

import java.io.File;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

public class SyncFilesWorker
{
  private  LinkedList<SyncFileWorker> m_syncFiles = new LinkedList<SyncFileWorker>();

  public SyncFilesWorker()
  {

  }

  public void addFile(String fileName, boolean isFull)
  {
    // Nothing runs until doWork.
    SyncFileWorker syncFileWorker = new SyncFileWorker(new File(fileName), isFull);
    m_syncFiles.add(syncFileWorker);
  }

  public boolean doWork() throws PssInternalException
  {
    TaskPoolSettings taskPoolSettings = new TaskPoolSettings("sync-file", 0, 5, 0);
    TaskPool taskPool = new TaskPool(taskPoolSettings);
    taskPool.start();
    try
    {
      return syncWorker(taskPool);
    }
    finally
    {
      // Stopped in finally, so the pool is stopped on both normal return and exception.
      taskPool.stop(0);
    }
  }


  private boolean syncWorker(TaskPool taskPool) throws PssInternalException
  {
    boolean success = true;

    //Add Syncfile to a list and issue sync of file to pool
    List<SyncFileWorker> syncFileWorkers = new ArrayList<SyncFileWorker>();
    for(SyncFileWorker syncFileWorker : m_syncFiles)
    {
      SyncLogger.getLogger().fine("Adding sync file to pool " + syncFileWorker.getSyncFile().getName());
      syncFileWorkers.add(syncFileWorker);
      taskPool.addTask(syncFileWorker);
    }

    //Wait to completion
    for(SyncFileWorker syncFileWorker : syncFileWorkers)
    {
      syncFileWorker.waitToComplete();
      SyncLogger.getLogger().fine("sync file handling completed " + syncFileWorker.getSyncFile());

      if (syncFileWorker.getIsSuccess() == false)
      {
        success = false;
      }
    }

    return success;
  }
}
