package com.sydalia.infra.sts.core.collector;

import com.sydalia.shared.util.sts.StsLogger;

import java.io.File;
import java.util.Collections;
import java.util.LinkedList;

/**
 * clean folder according to several rules.<br>
 * 1. Max total files size <br>
 * 2. Max total files number <br>
 * 3. Files expiration
 * 
 * 
 */
public class FolderCleaner
{
	// history expiration
	private long m_historyExpiration;

	// max folder size
	private long m_maxTotalFilesSize;

	// max files number
	private int m_maxTotalFilesNumber;

	// folder to clean
	private String m_folderName;

	public FolderCleaner(long historyExpiration, long maxTotalFilesSize,
			int maxTotalFilesNumber, String folderName)
	{
		m_historyExpiration = historyExpiration;
		m_maxTotalFilesSize = maxTotalFilesSize;
		m_maxTotalFilesNumber = maxTotalFilesNumber;
		m_folderName = folderName;
	}

	/**
	 * clean folder according to 3 settings
	 * 
	 * @param requiredSize
	 */
	public void doClean(long requiredSize)
	{
		// The rules run in order: expiry, then total size, then file count. Each later rule sees
		// only the files the earlier ones kept.
		StringBuilder deletedFiles = new StringBuilder();
		LinkedList<BackupFile> files = new LinkedList<BackupFile>();
		File folder = new File(m_folderName);
		long currentTime = System.currentTimeMillis();
		long totalSize = 0;

		// iterate over the files in the directory and delete the old files according to settings.
		// all files left are sorted and held by last modified time.
		for (File file : folder.listFiles())
		{
			// get last motified time
			long lastModified = file.lastModified();

			// check if file has expired
			if (currentTime > lastModified + m_historyExpiration)
			{
				deletedFiles.append(file.getName());
				deletedFiles.append(",");
				file.delete();
			}
			else
			{
				// Only files that are kept count toward totalSize, so expired files never trigger
				// size-based deletion.
				totalSize += file.length();
				files.add(new BackupFile(file, lastModified));
			}
		}

		// sort the remaining files in the folder
		Collections.sort(files);

		// check if the files are too large or too many
		handleFilesTotalSizeExceed(files, deletedFiles, requiredSize, totalSize);
		// Runs after the size rule, so files already deleted for size lower the count checked
		// here.
		handleFilesNumberExceed(files, deletedFiles);

		StsLogger.getCollector().finest(
				"The following files were deleted: " + deletedFiles.toString());
	}

	/**
	 * handle number of files exceed
	 * 
	 * @param files
	 * @param deletedFiles
	 */
	private void handleFilesNumberExceed(LinkedList<BackupFile> files,
			StringBuilder deletedFiles)
	{
		// For example, 120 files with a limit of 100 deletes the first 20 files in sorted order.
		int deleteAmount = files.size() - m_maxTotalFilesNumber;
		if (deleteAmount <= 0)
		{
			return;
		}

		// delete enough files
		for (int i = 0; i < deleteAmount; i++)
		{
			deleteFile(files, deletedFiles);
		}
	}

	/**
	 * handle files total size exceed
	 * 
	 * @param files
	 * @param deletedFiles
	 * @param totalSize
	 */
	private void handleFilesTotalSizeExceed(LinkedList<BackupFile> files,
			StringBuilder deletedFiles, long requiredSize, long totalSize)
	{
		// Cleanup starts when the current files plus twice the incoming size reach the limit. For
		// example, with a limit of 1000, totalSize 700 and requiredSize 200, 700 + 400 = 1100, so
		// files are deleted.
		if (totalSize + 2 * requiredSize < m_maxTotalFilesSize)
		{
			return;
		}

		// Frees at least half of the current total, not just the overflow. With 700 bytes present,
		// files are deleted until 350 or more bytes are gone or the list is empty.
		long deleteRequired = totalSize / 2;
		long deletedLength = 0;

		// delete enough files
		while (!files.isEmpty() && deletedLength < deleteRequired)
		{
			deletedLength += deleteFile(files, deletedFiles);
		}
	}

	/**
	 * delete the file in first place<br>
	 * this method returns the size deleted, so it will be easy to count how much space deleted<br>
	 * 
	 * @param files
	 * @param deletedFiles
	 */
	private long deleteFile(LinkedList<BackupFile> files, StringBuilder deletedFiles)
	{
		// Always takes the head of the sorted list, so BackupFile's ordering decides which files
		// are deleted first. The list must not be empty when this is called.
		BackupFile backupFile = files.pollFirst();
		File file = backupFile.getFile();
		// The length is read before the delete, because File.length returns 0 once the file is
		// gone.
		long deletedLength = file.length();

		deletedFiles.append(file.getName());
		deletedFiles.append(",");
		file.delete();

		return deletedLength;
	}
}
