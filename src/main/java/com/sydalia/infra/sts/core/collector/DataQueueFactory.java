package com.sydalia.infra.sts.core.collector;

import com.sydalia.shared.exception.PssInternalException;
import com.sydalia.shared.util.sts.StsLogger;

/**
 * creates data queue object
 * 
 */
public class DataQueueFactory
{

	/**
	 * get data queue instance. if the queue is going to hold the data of differen tables with the
	 * same time SLICE, the type is smartlink queue else if the queue is going to hold the data of
	 * correlation units, the type is correletaion queue else simple general collector queue
	 * 
	 * @param isSmartlink
	 * @param isCorrelation
	 * @return the matching data queue
	 * @throws PssInternalException
	 */
	public static DataQueue getDataQueue(boolean isSmartlink, boolean isCorrelation)
			throws PssInternalException
	{
		// Smartlink takes precedence: when both flags are true, the smartlink queue is returned.
		if (isSmartlink)
		{
			return DataQueue.getSmartlinkInstance();
		}
		else if (isCorrelation)
		{
			return DataQueue.getCorrelationInstance();
		}
		else
		{
			return DataQueue.getGeneralInstance();
		}
	}

	/**
	 * backing up all data queues
	 */
	public static void backupAllQueues()
	{
		try
		{
			// All three backups share one try block, so a PssInternalException from one getter
			// skips the queues after it.
			DataQueue.getGeneralInstance().backup();
			DataQueue.getSmartlinkInstance().backup();
			DataQueue.getCorrelationInstance().backup();
		}
		catch (PssInternalException e)
		{
			StsLogger.getQueue().warning("1001338", "failed to backup queues.", null, e);
		}
	}

	/**
	 * perform data queues maintenance
	 */
	public static void maintainQueues() throws Exception
	{
		// An exception from one queue stops maintenance of the queues after it and is passed on to
		// the caller.
		DataQueue.getGeneralInstance().maintainQueue();
		DataQueue.getSmartlinkInstance().maintainQueue();
		DataQueue.getCorrelationInstance().maintainQueue();
	}
}
