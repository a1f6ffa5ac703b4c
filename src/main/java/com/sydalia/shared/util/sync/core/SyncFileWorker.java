/*
 * Synchronizes every "table" element of one XML sync file through TableSync, in document order, on
 * a pool thread. The main-thread flag is set according to whether the file name contains "MAIN".
 * The success flag is written before the completion flag, so a caller that returns from
 * waitToComplete and then reads getIsSuccess sees the final result.
 */
package com.sydalia.shared.util.sync.core;

import com.sydalia.infra.main.core.threads.MainThread;
import com.sydalia.shared.util.exception.PssInternalException;
import com.sydalia.shared.util.files.LocalFilesUtility;
import com.sydalia.shared.util.sync.Config.TableConfig;
import com.sydalia.shared.util.sync.SyncLogger;
import com.sydalia.shared.util.time.EnhancedTime;
import com.sydalia.shared.util.xml.XmlBuilder;

import java.io.File;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.jdom.Element;

public class SyncFileWorker implements Runnable {

	private File m_syncFile;
	private volatile boolean m_isComplete = false;
	private volatile boolean m_isSuccess = true;
	private boolean m_isFull = false;

	public SyncFileWorker(File syncFile, boolean isFull) {
		m_syncFile = syncFile;
		m_isFull = isFull;
	}

	@Override
	public void run() {

		try {

			if (m_syncFile.getName().indexOf("MAIN") != -1) {
				MainThread.setMainThread(true);
			}
			else {
				MainThread.setMainThread(false);
			}

			m_isSuccess = performTables();

			if (m_syncFile.getName().indexOf("MAIN") != -1) {
				MainThread.setMainThread(false);
			}
		}
		catch (Throwable e) {
			SyncLogger.getLogger().warning("1001104", e);

			m_isSuccess = false;
		}

		// Outside the try, so a file that throws still releases waitToComplete.
		m_isComplete = true;
	}

	private boolean performTables() throws PssInternalException {

		boolean isSuceess = true;
		boolean firstSyncInFile = true;

		List<String> dependenciesSynchronizedTables = new ArrayList<>();

		// build the Xml that describes the tables to handle
		XmlBuilder xb = new XmlBuilder(m_syncFile);
		Element root = xb.getRoot();

		for (Iterator<?> tables = root.getChildren("table").iterator(); tables.hasNext();) {

			Element table = (Element) tables.next();

			// A marker file at the sync file path plus "_full" also forces a full sync of every
			// table.
			if ((m_isFull) || (new File(m_syncFile.getPath() + "_full").exists())) {

				table.setAttribute("sync_type", "full");
			}

			// initialize table configuration
			TableConfig tc = new TableConfig(table);
			TableSync ts = new TableSync(tc, dependenciesSynchronizedTables, firstSyncInFile);

			// perform sync
			if (!ts.run(true)) {
				// A failed table does not stop the loop; the later tables still run.
				isSuceess = false;
			}

			firstSyncInFile = false;
		}

		if (isSuceess) {
			// The marker is removed only when every table succeeded, so a failed full sync runs
			// full again next time.
			new LocalFilesUtility().deleteFileRecursive(m_syncFile.getPath() + "_full");
		}

		return isSuceess;
	}

	public boolean getIsSuccess() {
		return m_isSuccess;
	}

	public void waitToComplete() {

		// Polls once per second with no timeout.
		while (!m_isComplete) {
			EnhancedTime.sleep(1000L);
		}
	}

	public File getSyncFile() {
		return m_syncFile;
	}
}
