/*
 * Collects SyncFileWorker tasks, runs them together on a new task pool, and blocks until every one
 * has finished. It returns true only when all of them succeeded. Files must be added before doWork
 * is called.
 */
package com.sydalia.shared.util.sync.core;

import com.sydalia.shared.util.exception.PssInternalException;
import com.sydalia.shared.util.sync.SyncLogger;
import com.sydalia.shared.util.taskpools.TaskPool;
import com.sydalia.shared.util.taskpools.TaskPoolSettings;

import java.io.File;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

public class SyncFilesWorker {

	private LinkedList<SyncFileWorker> m_syncFiles = new LinkedList<>();

	public SyncFilesWorker() {
	}

	public void addFile(String fileName, boolean isFull) {

		SyncFileWorker syncFileWorker = new SyncFileWorker(new File(fileName), isFull);
		m_syncFiles.add(syncFileWorker);
	}

	public boolean doWork() throws PssInternalException {

		TaskPoolSettings taskPoolSettings = new TaskPoolSettings("sync-file", 0, 5, 0);
		TaskPool taskPool = new TaskPool(taskPoolSettings);
		taskPool.start();

		try {

			return syncWorker(taskPool);
		}
		finally {

			// In finally, so the pool is stopped whether syncWorker returns or throws.
			taskPool.stop(0L);
		}
	}

	private boolean syncWorker(TaskPool taskPool) throws PssInternalException {

		boolean success = true;

		List<SyncFileWorker> syncFileWorkers = new ArrayList<>();
		for (SyncFileWorker syncFileWorker : m_syncFiles) {

			SyncLogger.getLogger().fine("Adding sync file to pool " + syncFileWorker.getSyncFile().getName());

			syncFileWorkers.add(syncFileWorker);
			taskPool.addTask(syncFileWorker);
		}

		// Waits on each worker in the order it was added. A failed worker does not end the
		// waiting, so every file finishes before the combined result is returned.
		for (SyncFileWorker syncFileWorker : syncFileWorkers) {

			syncFileWorker.waitToComplete();
			SyncLogger.getLogger().fine("sync file handling completed " + syncFileWorker.getSyncFile());

			if (!syncFileWorker.getIsSuccess()) {
				success = false;
			}
		}

		return success;
	}
}
