/*
 * Moves queued data units into a backup folder and gives them back later. The constructor records
 * the names already in the folder. backup drains the whole queue to files through
 * BackupFolderWriter and adds each written name to the same set. loadBackup reads a unit back and
 * counts how often it was loaded. m_files and m_sentCount are shared between these calls, and
 * remove is the only method that takes a name out of both.
 */
package com.sydalia.infra.sts.core.collector.backup;

import com.sydalia.infra.sts.core.collector.BackupFolderCleaner;
import com.sydalia.infra.sts.core.collector.DataCell;
import com.sydalia.infra.sts.core.collector.StsQueue;
import com.sydalia.shared.util.collection.EnhancedList;
import com.sydalia.shared.exception.InfraException;
import com.sydalia.shared.exception.PssInternalException;
import com.sydalia.shared.logger.Level;
import com.sydalia.shared.util.streams.EnhancedInputStream;
import com.sydalia.shared.util.sts.StsLogger;

import java.io.File;
import java.io.FileInputStream;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;

public class StsBackupManager {
	private String m_folder;
	private StsQueue m_queue;
	// All files that are loaded from the backup folder
	private HashSet<String> m_files;
	/**
	 * Number of times each unit has been loaded by loadBackup; remove clears a unit's entry.
	 */
	private HashMap<String, Integer> m_sentCount;

	public StsBackupManager(StsQueue queue, String backupFolderName) {
		this.m_folder = backupFolderName;
		this.m_queue = queue;
		m_sentCount = new HashMap<String, Integer>();
		m_files = loadCurrentFiles();
	}

	/**
	 * This loading is done once at the beginning.
	 */
	private HashSet<String> loadCurrentFiles() {
		HashSet<String> result = new HashSet<String>();

		// listFiles returns null when the folder is missing or cannot be read, which yields an
		// empty set; otherwise every entry, subfolders included, is recorded by name.
		File[] files = new File(m_folder).listFiles();
		if (files == null) {
			return result;
		}

		for (File file : files) {
			result.add(file.getName());
		}
		return result;
	}

	public void backup() {
		// any failure is only logged, it is not propagated to the caller
		try {
			backupWrapped();
		} catch (Exception e) {
			StsLogger.getQueue().warning("1001320", "Unable to backup queue.", null, e);
		}
	}

	private void backupWrapped() throws PssInternalException {
		// The cleaner runs with the queue's current byte size before any unit is written.
		new BackupFolderCleaner(m_folder).cleanBackupFolder(m_queue.getSizeBytes(), true);

		BackupFolderWriter backupFolderWriter = new BackupFolderWriter(m_folder);
		LinkedList<String> units = new LinkedList<String>();
		// BackupManager will know about all the backuped data
		while (m_queue.getInternalData().size() > 0) {
			// Takes whichever key the map yields first; the loop ends only because removeFromQueue
			// is expected to drop that key, otherwise the same unit would be picked again.
			String unitName = m_queue.getInternalData().keySet().iterator().next();
			DataCell data = m_queue.removeFromQueue(unitName);
			String path = backupFolderWriter.writeData(data.getData(), unitName);
			// The cell is already out of the queue here, so a null path (not enough disk space)
			// leaves the unit neither queued nor listed.
			if (path != null) {
				m_files.add(unitName);
			}
			if (StsLogger.getQueue().isLoggerLevelEnabled(Level.FINE)) {
				units.add(unitName);
				if (StsLogger.getQueue().isLoggerLevelEnabled(Level.FINER)) {
					StsLogger.getQueue().finer("backup " + data.getData().length + " bytes from " + m_queue.getType() + " queue.");
				}
			}
		}

		if (StsLogger.getQueue().isLoggerLevelEnabled(Level.FINE)) {
			StsLogger.getQueue().fine("\nbackup " + m_queue.getType() + " units:\n" + new EnhancedList(units).toNiceString());
		}
	}

	public Collection<String> getUnits() {
		// Returns the live set, so later backups and removals show through it.
		return m_files;
	}

	public DataCell loadBackup(String units) throws PssInternalException {
		byte[] data;
		String path = m_folder + "/" + units;
		try (FileInputStream fis = new FileInputStream(path)) {
			data = new EnhancedInputStream(fis).loadToBuffer();
		} catch (Exception e) {
			// A file that exists but cannot be read is an error; a missing one is treated as
			// cleaned away and only dropped from tracking, without touching the folder.
			if (new File(path).exists()) {
				throw new InfraException(e, "file exists, but failed to load");
			}
			// in case not exists, it means that the file was deleted by the
			// backup folder cleaner
			if (StsLogger.getQueue().isLoggerLevelEnabled(Level.FINE)) {
				StsLogger.getQueue().fine(path + " not exists, probably deleted by folder cleaner", e);
			}
			remove(units, false);
			return null;
		}

		DataCell result = new DataCell(data);
		updateSentCount(result, units);
		return result;
	}

	/**
	 * Count how many times the data was sent (failed)
	 */
	private void updateSentCount(DataCell data, String units) {
		// The cell gets the number of earlier loads: the first load sets 0 and stores 1, the third
		// sets 2 and stores 3.
		Integer count = m_sentCount.get(units);
		if (count == null) {
			count = 0;
		}

		data.setSentCount(count);
		m_sentCount.put(units, count + 1);
	}

	public boolean remove(String units, boolean removeFile) {
		// The result tells whether the unit was tracked; the outcome of the file delete is not
		// checked.
		boolean result = m_files.remove(units);
		m_sentCount.remove(units);

		if (removeFile) {
			String path = m_folder + "/" + units;
			new File(path).delete();
		}

		return result;
	}
}
