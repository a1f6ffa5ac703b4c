package com.sydalia.infra.sts.core.collector;

import com.sydalia.infra.sts.core.StsRegistrySettings;
import com.sydalia.shared.exception.PssInternalException;

import java.io.File;

/**
 * Data injector for correlation units, spreading the backup and failures over the correlation
 * queue folders
 *
 */
public class StsCorrelationDataInjector extends StsDataInjector
{
	public StsCorrelationDataInjector(String tableName, String[] columns)
	{
		super(tableName, columns);
	}

	// see base comments
	@Override
	protected String getBackupFolder() throws PssInternalException
	{
		// Uses the same base folders as DataQueueCorrelation, which appends /queue_N to them.
		return getAvailableFolder("./infra/sts/backup/correlation");
	}

	// see base comments
	@Override
	protected String getFailuresFolder() throws PssInternalException
	{
		return getAvailableFolder("./infra/sts/failures/correlation");
	}

	/**
	 * Find the least filled queue. If a queue folder does not exist yet then create and return it
	 * else return the lowest filled queue
	 *
	 * @param baseFolder
	 * @return the most empty queue.
	 */
	private String getAvailableFolder(String baseFolder) throws PssInternalException
	{
		// init
		int queuesNumber = StsRegistrySettings.getInstance().getSettingInt(
		        DataQueueCorrelation.CORRELATION_QUEUES_NUMBER_PARAMETER);
		// Picks the folder holding the fewest bytes. On a tie the lower index is kept.
		String availableFolder = null;
		long minFilesSize = 0;

		for (int queueIndex = 0; queueIndex < queuesNumber; queueIndex++)
		{
			String path = DataQueueCorrelation.getQueueFolder(baseFolder, queueIndex);

			File file = new File(path);

			// If the queue folder does not exist yet then create and return it
			if (!file.exists())
			{
				// A missing folder counts as empty. It is created and returned at once, and the
				// remaining folders are not checked.
				file.mkdirs();
				return path;
			}

			if (null == availableFolder)
			{
				availableFolder = path;
				minFilesSize = getFolderSize(file);
			}
			else
			{
				long filesSize = getFolderSize(file);

				if (filesSize < minFilesSize)
				{
					minFilesSize = filesSize;
					availableFolder = path;
				}
			}
		}

		// Returns null when the queue count setting is zero or negative, since the loop never
		// runs.
		return availableFolder;
	}

	/**
	 * Find the folder's current files total size in byte units
	 *
	 * @param folder
	 *            - the folder to get its total size of files.
	 * @return - total files size in byte units.
	 */
	private long getFolderSize(File folder)
	{
		// init
		long size = 0;

		// calculate the total size of the files in folder
		for (File dataFile : folder.listFiles())
		{
			// Sums only the direct children. A subfolder adds its own entry length, not the size
			// of its contents.
			size = size + dataFile.length();
		}

		return size;
	}

	// see base comments
	@Override
	protected boolean getIsCorrelation()
	{
		return true;
	}
}
