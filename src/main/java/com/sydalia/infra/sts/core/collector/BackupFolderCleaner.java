/*
 * Runs a FolderCleaner over one backup folder, limited per folder: a static map shared by all
 * instances records, by folder path, when a clean last ran, and cleanBackupFolder cleans only once
 * the configured wait has passed since then. A forced call resets that time to 0 so the clean runs
 * at once. Age, total size and file count limits are read from registry settings on each call.
 */
package com.sydalia.infra.sts.core.collector;

import com.sydalia.infra.sts.core.StsRegistrySettings;
import com.sydalia.shared.exception.PssInternalException;

import java.util.Hashtable;

public class BackupFolderCleaner {

	public static final String WAIT_BETWEEN_DISK_CHECK="wait-between-disk-check";
	private static volatile Hashtable<String,Long> m_lastDiskStatusCheck = new Hashtable<String,Long>();
	private String m_backupFolder;
	
	public BackupFolderCleaner(String backUpFolder ) throws PssInternalException {
		m_backupFolder = backUpFolder;
	}
	
	public void cleanBackupFolder (long requiredSize, boolean forceClean) throws PssInternalException {
		
		if (forceClean) {
			clearLastDiskStatusCheck(m_backupFolder); 
		}
		long backupHistoryExpiration=StsRegistrySettings.getInstance().getSettingLong("backup-history-expiration");
		long backupMaxTotalFilesSize=StsRegistrySettings.getInstance().getSettingLong("backup-max-total-files-size");
		int backupMaxTotalFilesNumber=StsRegistrySettings.getInstance().getSettingInt("backup-max-total-files-number");
		int waitBetweenDiskCheck=StsRegistrySettings.getInstance().getSettingInt(WAIT_BETWEEN_DISK_CHECK);
		// Example: wait 60000, last clean at 1000000, now 1050000; 1050000 is not above 1060000,
		// so nothing runs.
		if (System.currentTimeMillis() > getLastDiskStatusCheck()+ waitBetweenDiskCheck) {
			
			new FolderCleaner(backupHistoryExpiration,backupMaxTotalFilesSize,backupMaxTotalFilesNumber,m_backupFolder).doClean(requiredSize);
			// Stamped only after doClean returns, so a clean that throws is tried again on the
			// next call.
			m_lastDiskStatusCheck.put(m_backupFolder, System.currentTimeMillis());
		}
		  
		
	}

	private long getLastDiskStatusCheck() {
		// An unseen folder gets 0, so its first call always cleans.
		if (!m_lastDiskStatusCheck.containsKey(m_backupFolder)) {
			m_lastDiskStatusCheck.put(m_backupFolder, (long)0);
			return 0;
		}
		else {
			return m_lastDiskStatusCheck.get(m_backupFolder);
		}
	}

	private static void clearLastDiskStatusCheck(String backupFolder) {
		m_lastDiskStatusCheck.put(backupFolder, (long)0);
		
	}
}
