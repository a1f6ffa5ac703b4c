package com.sydalia.infra.sts.core.collector;

import com.sydalia.infra.sts.core.StsRegistrySettings;
import com.sydalia.shared.exception.PssInternalException;
import com.sydalia.shared.util.files.FilesHandler;
import com.sydalia.shared.util.ui.UiByteSize;

/**
 * manage the disk space
 *
 *
 */
public class DiskSpace
{
	// the free disk space
	private static volatile long m_freeDiskSpaceKb;
	// the time we last read the status of the disk
	private static volatile long m_lastDiskStatusCheck;

	/**
	 * decreases the size of free disk space by the given size
	 *
	 * @param fileSizeExpected
	 *            - the amount of space to decrease, in bytes
	 */
	public static void decreaseFreeDiskSpace(long fileSizeExpected)
	{
		// Converts bytes to KB and subtracts one more KB to cover the partial block. For example,
		// 3000 bytes gives 3000/1024 = 2, plus 1, so 3 KB. This keeps the cached estimate on the
		// low side between real reads.
		m_freeDiskSpaceKb = m_freeDiskSpaceKb - fileSizeExpected / 1024 - 1;
	}

	/**
	 * check if there is enough disk space based on registry settings for minimum free disk space
	 * * required
	 *
	 * @param folder
	 *            - the folder to check the disk space for.
	 * @return true if there is enough space to proceed
	 */
	public static boolean isEnoughDiskSpace(String folder) throws PssInternalException
	{
		// read min free disk size in KB.
		long minFreeDiskSpaceKb = StsRegistrySettings.getInstance().getSettingLong(
		        "collector-min-disk-space");

		// get the disk space of the sts data directory.
		long freeSpaceKb = getDiskSpace(folder);

		// if available space is higher than the given limit
		if (freeSpaceKb > minFreeDiskSpaceKb)
		{
			// The comparison is strict, so free space exactly equal to the minimum counts as not
			// enough.
			return true;
		}
		// available space is not higher than the given limit
		else
		{
			return false;
		}
	}

	/**
	 * get the free disk space in KB, re-read at most once per configured interval.
	 *
	 * @param folder
	 *            - the folder to check the disk space for.
	 *
	 * @return free disk space.
	 */
	private static long getDiskSpace(String folder) throws PssInternalException
	{
		// read the time interval which scan will wait between 2 disk size checks in milli seconds.
		int waitBetweenDiskCheck = StsRegistrySettings.getInstance().getSettingInt(
		        "wait-between-disk-check");

		// The first call always reads the disk, because m_lastDiskStatusCheck starts at 0. Between
		// reads the one cached value is returned for any folder, already lowered by
		// decreaseFreeDiskSpace.
		if (System.currentTimeMillis() > m_lastDiskStatusCheck + waitBetweenDiskCheck)
		{
			FilesHandler filesHandler = new FilesHandler("127.0.0.1");
			m_freeDiskSpaceKb = filesHandler.freeSpace(folder);

			// The timestamp is taken after the read, so the interval counts from when the read
			// finished.
			m_lastDiskStatusCheck = System.currentTimeMillis();
			return m_freeDiskSpaceKb;
		}
		else
		{
			return m_freeDiskSpaceKb;
		}
	}

	/**
	 * get required disk space description
	 *
	 * @return required disk space description
	 * @throws PssInternalException
	 */
	public static String getRequiredDiskSpaceDescription() throws PssInternalException
	{
		// The setting is in KB and is multiplied by 1024 to give bytes for UiByteSize.
		return UiByteSize.getText(StsRegistrySettings.getInstance().getSettingLong(
		        "collector-min-disk-space") * 1024);
	}

	/**
	 * get free disk space description
	 *
	 * @return free disk space description
	 */
	public static String getFreeDiskSpaceDescription()
	{
		return UiByteSize.getText(m_freeDiskSpaceKb * 1024);
	}
}
