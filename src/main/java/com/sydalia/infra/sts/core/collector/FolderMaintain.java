package com.sydalia.infra.sts.core.collector;

import com.sydalia.shared.util.sts.StsLogger;

/**
 * maintain the backup folder. <br>
 * runs the maintenance of all data queues
 * 
 * 
 */
public class FolderMaintain implements Runnable
{

	/**
	 * execute the run
	 */
	@Override
	public void run()
	{
		// maintain all queues
		try
		{
			// Any failure is logged and swallowed, so run returns normally.
			DataQueueFactory.maintainQueues();
		}
		catch (Exception e)
		{
			StsLogger.getCollector().warning(
					"1001319",
					"Unable to maintain backup folder", null, e);
		}

	}

}
