/*
 * Gathers the XML files in the sync folder, sorts them by priority, and runs each priority group
 * through its own SyncFilesWorker, one group after another. startLocalSync runs this on a new
 * thread, or inline when waitToComplete is set. A static lock serializes runs, and the Controller
 * decides whether the "Sync" task may run. Afterwards, a failure indication file holds the time of
 * a failed run and is deleted after a successful one.
 */
package com.sydalia.shared.util.sync.core;

import com.sydalia.shared.util.controller.Controller;
import com.sydalia.shared.util.exception.PssInternalException;
import com.sydalia.shared.util.locking.SynchronizedAction;
import com.sydalia.shared.util.logger.LogService;
import com.sydalia.shared.util.logger.Logger;
import com.sydalia.shared.util.sync.SyncLogger;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Collections;
import java.util.LinkedList;

public class SyncRunner implements Runnable {

	public static final String SYNC_PATH = "./products/i3fp/sync" + File.separator + "etc";

	private static Logger logger = LogService.loadLogger("com.sydalia.shared.sync", null, "IN", "INBA",null, null, false, "infra.sync");

	public static final String CONTROLLER_TASK_NAME = "Sync";
	public static final String CONTROLLER_TASK_NAME_SYNC_TO_PW = "SyncToPw";
	public static final String MAIN = "MAIN";
	private static final String INFRA_PW_DIFF = "IN_PW_SYNC_DIFF";
	private static final String PW_FORESIGHT_DIFF = "PW_FS_SYNC_DIFF";
	private static final String INFRA_EVENTS = "IN_IN_SYNC_DIFF";
	private static final String INFRA_PW_NOTIFY = "IN_IN_SYNC_NOTIFY";
	private static final String DIM = "DIM";
	private static final String FILE_EXT = ".xml";

	private boolean m_includeMainToProxy;
	private boolean m_suppressError;
	private boolean m_waitToComplete;
	private boolean m_isFull;

	/**
	 * Static, so runs started from different instances and threads all queue on this one lock.
	 */
	private static volatile SynchronizedAction m_synchronizer = new SynchronizedAction();

	/**
	 * Defaults: include MAIN files, suppress errors, run on a background thread, no full sync.
	 */
	public SyncRunner() {
		this(true, true, false, false);
	}

	public SyncRunner(boolean includeMainToProxy, boolean suppressError, boolean waitToComplete, boolean isFull) {

		m_includeMainToProxy = includeMainToProxy;
		m_suppressError = suppressError;
		m_waitToComplete = waitToComplete;
		m_isFull = isFull;
	}

	@Override
	public void run() {

		try {

			SyncRunner fc = new SyncRunner(m_includeMainToProxy, m_suppressError, m_waitToComplete, m_isFull);
			fc.doWork();
		}
		catch (Exception e) {
			// Exceptions are only logged here, since run cannot throw checked exceptions.
			SyncLogger.getLogger().warning("1001101", e);
		}
	}

	public void startLocalSync() throws PssInternalException {

		SyncRunner sync = new SyncRunner(m_includeMainToProxy, m_suppressError, m_waitToComplete, m_isFull);

		if (!m_waitToComplete) {

			Thread thread = new Thread(sync, "SyncLaunch");
			thread.start();
		}
		else {

			sync.doWork();
		}
	}

	private void doWork() throws PssInternalException {

		try {

			m_synchronizer.lock();

			if (Controller.getInstance().canRun(CONTROLLER_TASK_NAME)) {

				LinkedList<SyncFile> syncFiles = getSyncFiles();

				// sort sync files according to priority
				Collections.sort(syncFiles);

				// After sorting, files of equal priority sit next to each other. performSyncFiles
				// starts a new group at each change of priority, so unsorted input would split one
				// priority into several groups.
				performSyncFiles(syncFiles);
			}

			m_synchronizer.release();
		}
		catch (Exception e) {

			m_synchronizer.release();

			// With suppressError set, the failure is logged and the Controller is asked to retest
			// the task instead of throwing.
			if (!m_suppressError) {

				throw new PssInternalException(e);
			}
			Controller.getInstance().reTest(CONTROLLER_TASK_NAME);
			logger.config("1001101", "error in sync", null, e);
		}
	}

	private LinkedList<SyncFile> getSyncFiles() throws Exception {

		LinkedList<SyncFile> syncFiles = new LinkedList<>();

		// get all sync files in the sync folder.

		File root = new File(SYNC_PATH);

		// A missing folder yields an empty list, so no worker runs and the indication file is
		// deleted.
		if (root.exists()) {

			for (File file : root.listFiles()) {

				getSyncFile(syncFiles, file);
			}

			return syncFiles;
		}

		return syncFiles;
	}

	private void getSyncFile(LinkedList<SyncFile> syncFiles, File file) {

		String fileName = file.getPath();

		if (!fileName.endsWith(FILE_EXT)) return;

		// The checks run in order, so a name that holds both MAIN and DIM gets MAIN, and a name
		// that matches none stays PRODUCTS.
		FilePriority filePriority = FilePriority.PRODUCTS;

		if (fileName.indexOf(MAIN) != -1) {

			filePriority = FilePriority.MAIN;
		}
		else if ((fileName.indexOf(INFRA_PW_DIFF) != -1) || (fileName.indexOf(INFRA_EVENTS) != -1)) {

			filePriority = FilePriority.INFRA_PW_AND_EVENTS_DIFF;
		}
		else if (fileName.indexOf(INFRA_PW_NOTIFY) != -1) {

			filePriority = FilePriority.INFRA_PW_NOTIFY;
		}
		else if (fileName.indexOf(DIM) != -1) {

			filePriority = FilePriority.DIM;
		}

		SyncLogger.getLogger().fine("Adding sync file " + fileName);

		syncFiles.add(new SyncFile(fileName, filePriority));
	}

	private void performSyncFiles(LinkedList<SyncFile> syncFiles) throws PssInternalException {

		SyncFilesWorker syncFilesWorker = null;
		boolean isSuccess = true;
		FilePriority lastFilePriority = null;

		for (SyncFile syncFile : syncFiles) {

			if (syncFile.getFileName().indexOf(MAIN) != -1) {

				if (!m_includeMainToProxy) {

					continue;
				}
			}

			// A new worker starts at each change of priority, and the previous group is run to
			// completion first. Groups therefore run one after another, while the files within a
			// group share one pool.
			if ((syncFilesWorker == null) || (lastFilePriority == null) || !lastFilePriority.equals(syncFile.getFilePriority())) {

				if (syncFilesWorker != null) {

					if (!syncFilesWorker.doWork()) {   // may throw an exception and will not call handleIndicationFile. ok.

						isSuccess = false;
					}
				}

				syncFilesWorker = new SyncFilesWorker();
				lastFilePriority = syncFile.getFilePriority();
			}

			SyncLogger.getLogger().fine("Adding sync file to worker " + syncFile.getFileName());

			// Net effect: IN_PW_SYNC_DIFF and PW_FS_SYNC_DIFF files get isFull, and every other
			// file gets false. The waitToComplete branch yields the same value as the next one.
			if (m_waitToComplete && syncFile.getFileName().contains(INFRA_PW_DIFF)) {
				syncFilesWorker.addFile(syncFile.getFileName(), m_isFull);
			}
			else if (m_isFull && (syncFile.getFileName().contains(INFRA_PW_DIFF) || syncFile.getFileName().contains(PW_FORESIGHT_DIFF))) {
				syncFilesWorker.addFile(syncFile.getFileName(), m_isFull);
			}
			else {
				syncFilesWorker.addFile(syncFile.getFileName(), false);
			}
		}

		// Runs the last group, since the loop only runs a group when the next priority begins.
		if (syncFilesWorker != null) {

			if (!syncFilesWorker.doWork()) {  // may throw an exception and will not call handleIndicationFile. ok.

				isSuccess = false;
			}
		}

		handleIndicationFile(isSuccess);
	}

	private void handleIndicationFile(boolean isSuccess) {

		try {
			File indFile = new File("./products/i3fp/sync/failure_indication");
			if (!isSuccess) {
				// Overwrites any earlier content with the current epoch milliseconds as UTF-8
				// text.
				try (FileOutputStream fout = new FileOutputStream(indFile)) {
					fout.write(new Long(System.currentTimeMillis()).toString().getBytes("UTF-8"));
				}
			}else indFile.delete();
		}catch(Exception e) {}
	}
}
