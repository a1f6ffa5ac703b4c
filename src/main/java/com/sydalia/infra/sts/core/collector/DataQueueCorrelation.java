package com.sydalia.infra.sts.core.collector;

import com.sydalia.infra.sts.core.StsRegistrySettings;
import com.sydalia.shared.exception.InfraException;
import com.sydalia.shared.exception.PssInternalException;
import com.sydalia.shared.logger.Level;
import com.sydalia.shared.util.sts.StsLogger;

import java.io.File;
import java.io.OutputStream;

/**
 * correlation collector queue, spreads the data units over several component queues.
 */
public class DataQueueCorrelation extends DataQueue
{
	/**
	 * Registry key for the number of component queues. StsCorrelationDataInjector reads it too, so
	 * both sides use the same set of queue_N folders.
	 */
	public static final String CORRELATION_QUEUES_NUMBER_PARAMETER = "correlation-data-queue-parallelism-factor";

	// list of data queues
	private DataQueue[] m_queues;

	/**
	 * Ctor
	 */
	protected DataQueueCorrelation() throws PssInternalException
	{
		// These are the same roots used in initQueues, where each component queue appends /queue_N
		// to get its own folder.
		m_backUpFolder = "./infra/sts/backup/correlation";
		m_failuresFolder = "./infra/sts/failures/correlation";
		m_dataQueueType = DataQueueType.CORRELATION;

		// read the max size for all queues
		m_queueMaxSize = StsRegistrySettings.getInstance().getSettingLong("correlation-queue-max-size");

		// Must run after m_queueMaxSize is read, because each component's limit is derived from
		// it.
		initQueues();
	}

	/**
	 * init the queues
	 */
	private void initQueues() throws PssInternalException
	{
		// read the number of queues
		int queuesNumber = StsRegistrySettings.getInstance().getSettingInt(
		        DataQueueCorrelation.CORRELATION_QUEUES_NUMBER_PARAMETER);

		// calculate the max size per component queue
		long queueMaxSize = m_queueMaxSize / queuesNumber;

		// init the list of queues
		m_queues = new DataQueue[queuesNumber];

		// for each queue
		for (int queueIndex = 0; queueIndex < queuesNumber; queueIndex++)
		{
			// Each component gets an equal share of the total limit. For example, 1000 with 4
			// queues gives 250 each. A parallelism factor of zero throws ArithmeticException at
			// the division above.
			DataQueue queue = new DataQueue();

			// set the back up folder
			queue.m_backUpFolder = createAndGetFolder("./infra/sts/backup/correlation", queueIndex);

			// set the failures folder
			queue.m_failuresFolder = createAndGetFolder("./infra/sts/failures/correlation", queueIndex);

			// set queue type (correlation)
			queue.m_dataQueueType = DataQueueType.CORRELATION;

			// set the max size for queue
			queue.m_queueMaxSize = queueMaxSize;

			// set the queue in the list
			m_queues[queueIndex] = queue;
		}
	}

	/**
	 * create the queue folder, if is not created<br \>
	 *
	 * @param baseFolder
	 *            - the root folder for queue folder
	 * @param queueIndex
	 *            - the index of queue folder
	 * @return the path of the queue folder
	 */
	private String createAndGetFolder(String baseFolder, int queueIndex)
	{
		// Creates the folder up front so the component queue has it ready. mkdirs just returns
		// false when the folder already exists.
		String path = getQueueFolder(baseFolder, queueIndex);
		new File(path).mkdirs();
		return path;
	}

	/**
	 * create the path for queue folder according to the index and the root folder name<br
	 * \>
	 *
	 * @param baseFolder
	 *            - the root queue folder. for example "backup"
	 * @param queueIndex
	 *            - the index of the queue. for example 11
	 * @return the full path to queue folder for example "backup/queue_11"
	 */
	public static String getQueueFolder(String baseFolder, int queueIndex)
	{
		// The folder layout is shared with StsCorrelationDataInjector. For example, base
		// "./infra/sts/backup/correlation" with index 2 gives
		// "./infra/sts/backup/correlation/queue_2".
		return baseFolder + "/queue_" + queueIndex;
	}

	/**
	 * add data unit to queue<br />
	 * data will be added to the less load queue<br \>
	 */
	@Override
	public synchronized void addToQueue(String uniqueId, byte[] data, boolean isImmediateLoad)
	        throws PssInternalException
	{
		// get the corresponding queue
		DataQueue queue = getQueue(uniqueId, data.length);

		// update the global correlation queues total size
		m_queueTotalSize -= queue.m_queueTotalSize;

		// add the given data to the queue
		queue.addToQueue(uniqueId, data, isImmediateLoad);

		// The outer total is kept equal to the sum of the components. The chosen queue's old size
		// is subtracted before the add and its new size is added back after, so the difference is
		// right whatever the add did to that queue.
		m_queueTotalSize += queue.m_queueTotalSize;
	}

	/**
	 * get the queue with the smallest total size
	 *
	 * @param uniqueIdForDebug
	 *            - the unique id of the data unit, used for logging
	 * @param dataSizeForDebug
	 *            - the size of the data unit, used for logging
	 * @return the least loaded data queue
	 */
	private DataQueue getQueue(String uniqueIdForDebug, int dataSizeForDebug)
	{
		// selected queue index
		int queueIndex = 0;
		// size of the selected queue
		long minCapacity = m_queues[queueIndex].m_queueTotalSize;

		// This is a linear scan for the smallest m_queueTotalSize. On a tie the lower index is
		// kept, so when all sizes are equal queue_0 is picked.
		for (int currentQueueIndex = 1; currentQueueIndex < m_queues.length; currentQueueIndex++)
		{
			if (m_queues[currentQueueIndex].m_queueTotalSize < minCapacity)
			{
				queueIndex = currentQueueIndex;
				minCapacity = m_queues[currentQueueIndex].m_queueTotalSize;
			}
		}

		// LOGGER
		if (StsLogger.getQueue().isLoggerLevelEnabled(Level.FINE))
		{
			// The message is built only at FINE, because it adds one line per queue on every add.
			String message = "\nCorrelation queues total size: " + m_queueTotalSize + "\nCorrelation queues: \n";

			for (int queue = 0; queue < m_queues.length; queue++)
			{
				message += "queue_" + queue + " size: " + m_queues[queue].m_queueTotalSize + "\n";
			}

			message += "selected queue is queue_" + queueIndex + ", unit id added is " + uniqueIdForDebug
			        + ", unit size " + dataSizeForDebug + "\n";

			StsLogger.getQueue().fine(message);
		}

		// return the selected queue
		return m_queues[queueIndex];
	}

	/**
	 * NOT SUPPORTED, queue index must be supplied in this method signature
	 */
	@Override
	public synchronized void removeFromQueue(String uniqueId) throws PssInternalException
	{
		// A unit can only be removed through removeFromQueue(String, int), because the caller has
		// to say which component holds it.
		throw new InfraException(null, "this method is not supported, queue index must be supplied");
	}

	/**
	 * remove data unit by id from the given queue by index<br \>
	 *
	 * @param uniqueId
	 *            - the correlation unit key
	 * @param queueIndex
	 *            - the index of the queue to remove from
	 * @throws PssInternalException
	 */
	public synchronized void removeFromQueue(String uniqueId, int queueIndex) throws PssInternalException
	{
		// Valid indexes are 0 to length-1. Any other index throws before any total or component is
		// touched.
		if (queueIndex < m_queues.length && queueIndex >= 0)
		{
			// update the global correlation queues total size
			m_queueTotalSize -= m_queues[queueIndex].m_queueTotalSize;

			// remove the given unit id from the queue
			m_queues[queueIndex].removeFromQueue(uniqueId);

			// Uses the same subtract-then-add pattern as addToQueue, so the outer total stays the
			// sum of the components.
			m_queueTotalSize += m_queues[queueIndex].m_queueTotalSize;
		}
		else
		{
			throw new InfraException(null, "given queue index (" + queueIndex + ") is out of bounds ("
			        + (m_queues.length - 1) + ")");
		}
	}

	/**
	 * back up queues
	 */
	@Override
	public synchronized void backup()
	{
		// The total is rebuilt from scratch after each component backup instead of being adjusted,
		// so any drift in the running total is reset here.
		m_queueTotalSize = 0;

		// back up each queue
		for (DataQueue queue : m_queues)
		{
			queue.backup();
			m_queueTotalSize += queue.m_queueTotalSize;
		}
	}

	/**
	 * maintain the queues
	 */
	@Override
	public synchronized void maintainQueue() throws Exception
	{
		// As in backup, the total is rebuilt from the component sizes as each one is maintained.
		m_queueTotalSize = 0;

		for (DataQueue queue : m_queues)
		{
			queue.maintainQueue();
			m_queueTotalSize += queue.m_queueTotalSize;
		}
	}

	/**
	 * NOT SUPPORTED, queue index must be supplied in this method signature
	 */
	@Override
	public synchronized void sendQueue(OutputStream out) throws PssInternalException
	{
		// Sending needs a component index, so callers must use sendQueue(OutputStream, int).
		throw new InfraException(null, "this method is not supported, queue index must be supplied");
	}

	/**
	 * send the queue of the given index<br \>
	 *
	 * @param out
	 *            - the output stream to write to.
	 * @param queueIndex
	 *            - the index of the queue to send
	 * @throws PssInternalException
	 */
	public synchronized void sendQueue(OutputStream out, int queueIndex) throws PssInternalException
	{
		if (queueIndex < m_queues.length && queueIndex >= 0)
		{
			// update the global correlation queues total size
			m_queueTotalSize -= m_queues[queueIndex].m_queueTotalSize;

			// send the queue of the given index
			m_queues[queueIndex].sendQueue(out);
			// Adds back the component's size after sending, keeping the outer total equal to the
			// sum of the components.
			m_queueTotalSize += m_queues[queueIndex].m_queueTotalSize;
		}
		else
		{
			throw new InfraException(null, "given queue index (" + queueIndex + ") is out of bounds ("
			        + (m_queues.length - 1) + ")");
		}
	}

}
