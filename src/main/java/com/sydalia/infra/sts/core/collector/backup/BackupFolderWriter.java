package com.sydalia.infra.sts.core.collector.backup;

import com.sydalia.infra.sts.core.collector.DiskSpace;
import com.sydalia.shared.exception.PssInternalException;
import com.sydalia.shared.util.sts.StsLogger;

import java.io.FileOutputStream;

/**
 * This class manage files in the backup folder
 * 
 * 
 */
public class BackupFolderWriter {
	// All management actions is done on this folder, all files are stored on
	// this folder
	private String m_backUpFolder;

	public BackupFolderWriter(String backUpFolder) throws PssInternalException {
		m_backUpFolder = backUpFolder;
	}

	public String getFolder() {
		return m_backUpFolder;
	}

	/**
	 * @param filename
	 * @param data
	 * @throws PssInternalException
	 * 
	 *             Add the data to the backup folder, if not enough disk space
	 *             then the data is not written (and therefore data will not be
	 *             written)
	 */
	public String writeData(byte[] data, String filename) throws PssInternalException {
		// The free-space check runs before anything is written. When it fails, no file is created
		// and null is returned.
		if (isEnoughDiskSpace()) {
			// The filename is appended as given, after a "/" separator.
			String path = m_backUpFolder + "/" + filename;
			writeDataToFile(data, path);
			// Lowers the tracked free space by the bytes just written, so a 4096-byte unit lowers
			// it by 4096.
			updateDiskSpace(data.length);
			return path;
		} else {
			StsLogger.getCollector().warning("1001323", "Not enough disk space", new String[] { m_backUpFolder, DiskSpace.getRequiredDiskSpaceDescription(),
					DiskSpace.getFreeDiskSpaceDescription() });
			// Null tells the caller that nothing was stored. StsBackupManager records a unit only
			// when the path is not null.
			return null;
		}
	}

	/**
	 * Failures are logged and not thrown, so the caller still gets the path back.
	 */
	private void writeDataToFile(byte[] data, String filename) throws PssInternalException {
		try {
			FileOutputStream fos = new FileOutputStream(filename);
			try {
				fos.write(data);
			} finally {
				fos.close();
			}
		} catch (Exception e) {
			StsLogger.getCollector().warning("1001324", "Unable to write file " + filename + " to " + getFolder(), new String[] { filename, getFolder() }, e);
		}
	}

	public boolean isEnoughDiskSpace() throws PssInternalException {
		return DiskSpace.isEnoughDiskSpace(m_backUpFolder);
	}

	private void updateDiskSpace(long usedSpace) {
		DiskSpace.decreaseFreeDiskSpace(usedSpace);
	}
}
