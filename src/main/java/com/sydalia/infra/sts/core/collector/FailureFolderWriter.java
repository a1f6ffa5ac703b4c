package com.sydalia.infra.sts.core.collector;

import com.sydalia.infra.sts.core.StsRegistrySettings;
import com.sydalia.shared.exception.PssInternalException;
import com.sydalia.shared.util.sts.StsLogger;

import java.io.FileOutputStream;
import java.util.HashMap;

/**
 * writting to the failure folder while taking care of expired history, limited disk space, limited
 * number of failures.
 *
 *
 */
public class FailureFolderWriter extends BackupFolderWriter
{
	// holds the last disk check for each folder
	private static volatile HashMap<String, Long> m_lastDiskStatusCheck = new HashMap<String, Long>();

	/**
	 * getFolder and isEnoughDiskSpace are inherited from BackupFolderWriter.
	 */
	public FailureFolderWriter(String failuresFolder) throws PssInternalException
	{
		super(failuresFolder);
	}

	/**
	 * Write data to failure folder with given file name<br>
	 *
	 * @param data
	 *            - data unit stream
	 * @param fileName
	 *            - the name of the unit
	 */
	@Override
	public void writeData(byte[] data, String fileName) throws PssInternalException
	{
		// Cleanup runs at most once per wait-between-disk-check for each folder. The timer lives
		// in a static map keyed by folder path, so all writers on the same folder share it.
		try
		{
			// read thresholds from registry
			long failuresHistoryExpiration = StsRegistrySettings.getInstance().getSettingLong(
			        "failures-history-expiration");
			long failuresMaxTotalFilesSize = StsRegistrySettings.getInstance().getSettingLong(
			        "failures-max-total-files-size");
			int failuresMaxTotalFilesNumber = StsRegistrySettings.getInstance().getSettingInt(
			        "failures-max-total-files-number");

			// read the time interval which scan will wait between 2 disk size checks in milli
			// seconds.
			int waitBetweenDiskCheck = StsRegistrySettings.getInstance().getSettingInt(
			        "wait-between-disk-check");

			// if the folder was not cleaned within the given time interval, clean it now
			if (System.currentTimeMillis() > getLastDiskStatusCheck() + waitBetweenDiskCheck)
			{
				// create object to clean the folder
				FolderCleaner folderCleaner = new FolderCleaner(failuresHistoryExpiration,
				        failuresMaxTotalFilesSize, failuresMaxTotalFilesNumber, getFolder());

				// call the clean folder method.
				folderCleaner.doClean(data.length);

				// update the last disk check
				synchronized (FailureFolderWriter.class)
				{
					m_lastDiskStatusCheck.put(getFolder(), System.currentTimeMillis());
				}
			}

			// check the disk space before writing
			if (isEnoughDiskSpace())
			{
				// The file is written only if the disk check passes. Otherwise this call drops the
				// unit and only logs a warning.
				FileOutputStream fo = new FileOutputStream(getFolder() + "/" + fileName);
				try
				{
					fo.write(data);
				}
				finally
				{
					fo.close();
				}
			}
			else
			{
				StsLogger.getCollector().warning(
				        "1001323",
				        "Unable to write file to " + getFolder() + " , Not enough disk space.",
				        new String[] { DiskSpace.getRequiredDiskSpaceDescription(),
				                DiskSpace.getFreeDiskSpaceDescription() });
			}
		}
		catch (Exception e)
		{
			// Every failure here, including registry reads and the cleaner, is logged and
			// swallowed. Callers get no exception for a failed write.
			StsLogger.getCollector().warning("1001324",
			        "Unable to write file " + fileName + " to " + getFolder(),
			        new String[] { fileName, getFolder() }, e);
		}

	}

	/**
	 * get the timestamp of last sucessfull disk check
	 *
	 * @return the timestamp of last sucessfull disk check
	 */
	private long getLastDiskStatusCheck()
	{
		// The first lookup for a folder records 0, so the first write to each folder always
		// triggers a cleanup.
		synchronized (FailureFolderWriter.class)
		{
			if (m_lastDiskStatusCheck.containsKey(getFolder()))
			{
				return m_lastDiskStatusCheck.get(getFolder());
			}
			else
			{
				m_lastDiskStatusCheck.put(getFolder(), 0L);
				return 0;
			}
		}
	}
}
