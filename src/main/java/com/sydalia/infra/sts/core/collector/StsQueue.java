package com.sydalia.infra.sts.core.collector;

import com.sydalia.infra.sts.core.StsRegistrySettings;
import com.sydalia.infra.sts.core.collector.backup.StsBackupManager;
import com.sydalia.infra.sts.core.collector.statistics.StsStatisticsQueue;
import com.sydalia.infra.sts.core.collector.statistics.StsStatisticsThread;
import com.sydalia.shared.exception.InfraException;
import com.sydalia.shared.exception.PssInternalException;
import com.sydalia.shared.logger.Level;
import com.sydalia.shared.util.sts.StsLogger;

import java.io.OutputStream;
import java.util.HashMap;

/**
 * 	
 *	<b>This class represent a queue.</b> <br>
 *	Data is kept in memory in a map where the key is the <code>unique-id</code>
 *	(starting with <code>timeslice_entityid_</code>), and the value is a DataCell
 *	which holds the actual data. <br>
 *  The Queue is singleton for each queue type (General, Smartlink and Correlation).
 *	The Queue also tracks the size of the data so that if it hits the max queue size,
 *	a backup is performed. The <code>queue-max-size</code> parameter is
 *	configured in the registry. <br>
 *	<p>
 *	Sending the data is performed by the class <code>DataQueueSender</code>.
 */
public class StsQueue
{
    /**
     * One instance per queue type, created lazily under the class lock by the getters below.
     */
    private static StsQueue m_singletonDataQueue = null;
    private static StsQueue m_singletonSmartlinkDataQueue = null;
    private static StsQueue m_singletonCorrelationDataQueue = null;
    private static boolean  m_isStatisticsThreadStarted = false;
    
    // m_data - The actual entity-time-sliced data.<br>
    // Each entry in HaspMap represent individual piece of data built from
    // (KEY = UniqueID=timeslice+entity-id, VALUE = DataCell).<br>
    // adding a bulk of data to the queue while retrieving requires synchronisation.
    private HashMap<String, DataCell> m_data = new HashMap<String, DataCell>();

    // m_queueTotalSize - When adding data to queue, the added size is calculated.
    // the size is the sum of the DataCell size which in turn is the size of the data of thus
    // data-cell
    private long     m_queueTotalSize = 0;
    private String   m_failuresFolder = null;
 
    // This information is taken from the registry
    private long         m_queueMaxSize = 0;
    
    /**
     * True sends the oldest data first (general, correlation); false sends the newest first
     * (smartlink).
     */
    private boolean      m_isAscendingSort;
    private StsDelay     m_delayManager;
    private StsBackupManager m_backupManager;
    private StsQueueType m_dataQueueType;
    private StsStatisticsThread m_stsStatisticsThread = null;
    
	/**
     * Constructor - protected so that instances are created through the getters.
     * @throws PssInternalException 
     */
	protected StsQueue() throws PssInternalException
	{
		// Init statistics thread
		m_stsStatisticsThread = new StsStatisticsThread(true);
		
		// Get max-queue-size from registry
		m_queueMaxSize = StsRegistrySettings.getInstance().getSettingLong("queue-max-size");
	}
	
	/**
	 * Clear the instance of general queue so that new StsQueue instance will be created. 
	 * @throws PssInternalException 
	 */
	public synchronized static void clearGeneralInstance() throws PssInternalException
    {		
        // Only drops the reference. Holders of the old instance keep using it, and the next getter
        // call builds a new one with a fresh registry read.
        m_singletonDataQueue = null;
    }
	
	/**
	 * Clear the instance of smartlink queue so that new StsQueue instance will be created.
	 * @throws PssInternalException 
	 */
	public synchronized static void clearSmartlinkInstance() throws PssInternalException
    {
        m_singletonSmartlinkDataQueue = null;
    }
	
	/**
	 * Clear the instance of correlation queue so that new StsQueue instance will be created.
	 * @throws PssInternalException 
	 */
	public synchronized static void clearCorrelationInstance() throws PssInternalException
    {
        m_singletonCorrelationDataQueue = null;
    }
	
    /**
     * <b>Retrieve an instance of Singleton queue holder.</b>
     * @return StsQueue the Singleton queue instance
     * @throws PssInternalException 
     * @notes Lazy implementation for thread safe usage.
     */
    public synchronized static StsQueue getGeneralInstance() throws PssInternalException
    {
        // The instance is fully set up as a local and published only afterwards, all under the
        // class lock.
        if (m_singletonDataQueue == null)
        {
            StsQueue queue  = new StsQueue();
            queue.m_failuresFolder = "./infra/sts/failures/general";
            queue.m_dataQueueType = StsQueueType.GENERAL;
            // General queue sends the oldest data first
            queue.m_isAscendingSort = true;      
            queue.m_delayManager = new StsDelay("general-threshold-delay");
            queue.m_backupManager = new StsBackupManager(queue, "./infra/sts/backup/general");
    
            m_singletonDataQueue = queue;
        }

        return m_singletonDataQueue;
    }
    
    /**
     * Retrieve an instance of Singleton queue holder.
     * @return StsQueue the Singleton queue instance
     * @throws PssInternalException 
     * @notes Lazy implementation for thread safe usage.
     */
    public synchronized static StsQueue getSmartlinkInstance() throws PssInternalException
    {
        if (m_singletonSmartlinkDataQueue == null)
        {
        	StsQueue queue  = new StsQueue();
        	queue.m_failuresFolder = "./infra/sts/failures/smartlink";
        	queue.m_dataQueueType = StsQueueType.SMARTLINK;
        	// smartlink queue sends the newest data first
            queue.m_isAscendingSort = false;
            queue.m_delayManager = new StsDelay("smartlink-threshold-delay");
            queue.m_backupManager = new StsBackupManager(queue, "./infra/sts/backup/smartlink");
        	
        	m_singletonSmartlinkDataQueue = queue;
        }
       
        return m_singletonSmartlinkDataQueue;
    }
    
    /**
    * Retrieve an instance of Singleton queue holder.
    * @return StsQueue the Singleton queue instance
    * @throws PssInternalException 
    * @notes Lazy implementation for thread safe usage.
    */
   public synchronized static StsQueue getCorrelationInstance() throws PssInternalException
   {
       if (m_singletonCorrelationDataQueue == null)
       {
    	   StsQueue queue  = new StsQueue();
    	   queue.m_failuresFolder = "./infra/sts/failures/correlation";
    	   queue.m_dataQueueType = StsQueueType.CORRELATION;
           queue.m_isAscendingSort = true;
           // Correlation passes no threshold-delay setting name.
           queue.m_delayManager = new StsDelay(null);
           queue.m_backupManager = new StsBackupManager(queue, "./infra/sts/backup/correlation");
    	   
    	   m_singletonCorrelationDataQueue = queue;
       }
      
       return m_singletonCorrelationDataQueue;
   }
   
   public String getType()
   {
	   // Any type other than GENERAL or CORRELATION is reported as "Smartlink".
	   if (m_dataQueueType.equals(StsQueueType.GENERAL))
	   {
		   return "General";   
	   }
	   else if (m_dataQueueType.equals(StsQueueType.CORRELATION))
	   {
		   return "Correlation";
	   }
	   return "Smartlink";
   }
   
    /**
     * Retrieve the time slice of the data from its unique id.
     * @param uniqueId
     * @return time slice
     * @throws PssInternalException 
     */
    public static long getSliceTime(String uniqueId) throws PssInternalException
    {
        // The slice is the leading token, e.g. "1700_42_x" gives 1700. A missing underscore or a
        // non-numeric token throws InfraException.
        int index = uniqueId.indexOf("_");
        if (index == -1)
        {
            throw new InfraException(null, "Invalid unique id, separator not found in " + uniqueId);
        }
        String token = uniqueId.substring(0, index);
        try
        {
            return Long.parseLong(token);
        }
        catch (NumberFormatException e)
        {
            throw new InfraException(null, "Invalid unique id  " + uniqueId + " parse failed for " + token);
        }
    }
    
    /**
     * Retrieve the entity id of the data from its unique id.
     * @param uniqueId
     * @param sliceStartTime time slice of the data
     * @return the entity id derived from the unique id,
     * which was placed in this position by the caller
     * @throws PssInternalException 
     */
    public static int getEntityId(String uniqueId, long sliceStartTime) throws PssInternalException
    {
        // Only the length of the slice prefix is used; its text is not compared with the id. For
        // "1700_42_x" with slice 1700 this reads 42, and an id with no second underscore throws.
        String prefix = sliceStartTime + "_";
        int index = uniqueId.indexOf("_", prefix.length());
        if (index == -1)
        {
            throw new InfraException(null, "Invalid entity id , separator not found in " + uniqueId);
        }
        String token = uniqueId.substring(prefix.length(), index);
        try
        {
            return Integer.parseInt(token);
        }
        catch (NumberFormatException e)
        {
            throw new InfraException(null, "Invalid unique id " + uniqueId + " parse failed for " + token);
        }
    }
    
    /**
     * Add data to the queue<br>
     * Tracks the total size added and counts the slice time in queue.
     * If (due to adding data) the queue exceeds the max capacity, queue <br>
     * Is written into backup, so to be re-handled by backup mechanism.
     * @param uniqueId to be used to wrap data
     * @param data
     * @throws PssInternalException
     */
    public synchronized void addToQueue(String uniqueId, byte[] data) throws PssInternalException
    {
    	synchronized (StsQueue.class)
    	{
    	if (!m_isStatisticsThreadStarted)
    	{
    		m_stsStatisticsThread.start();
    		
    		m_isStatisticsThreadStarted = true;
    	}
    	}
    	
    	// will check the queue capacity and perform backup
        if (isFull(data.length))
        {
            // backup the data and clear the queue
		    StsLogger.getQueue().config("1001350", "Queue is full, performing backup.", new String[] { m_dataQueueType.toString() });
            // The backup runs before the new cell is stored, so the incoming data is not part of
            // it.
            backup();
        }
        // extracts slice, for calculating delay.
        long sliceStartTime = getSliceTime(uniqueId);
        // extracts entity
        int entityId = StsQueue.getEntityId(uniqueId, sliceStartTime);

        // Reached only for a well-formed id; a malformed one has already thrown, before the data
        // was stored or counted.
        m_delayManager.calculateUnitDelay(sliceStartTime, entityId);

        DataCell dataCell = new DataCell(data);
        
        // Add data to queue (based on uniqueId --> entityid, table name, timeslice and queueType)
        m_data.put(uniqueId, dataCell);
        
        // Add to total queue Size
        m_queueTotalSize += data.length;
        
        if (StsLogger.getQueue().isLoggerLevelEnabled(Level.FINER))
		{
		    StsLogger.getQueue().finer(data.length + " bytes were added to " + getType() + " queue.");
		}
        
        StsStatisticsQueue.add((data.length), m_dataQueueType, entityId);
    }
    
    /**
     * Remove data from the queue<br>
     * Tracks the total size removed and subtracts it from total size.
     * Return the removed data
     * @param uniqueId of the data to be removed
     * @return the data cell to be removed
     * @throws PssInternalException
     */
    public synchronized DataCell removeFromQueue(String uniqueId) throws PssInternalException
    {
        // An unknown id returns null and leaves the size unchanged.
        DataCell dataCell = m_data.get(uniqueId);
        if (dataCell != null)
        {
            // Subtract from total queue Size
            m_queueTotalSize -= dataCell.getData().length;
            
            m_data.remove(uniqueId);
            
            if (StsLogger.getQueue().isLoggerLevelEnabled(Level.FINER))
            {
                StsLogger.getQueue().finer(dataCell.getData().length + " bytes were removed from " + getType() + " queue.");
            }            
        }
        
        return dataCell;
    }

    
    /**
     * Determines if adding new data will cause the queue to overflow<br>
     * 
     * @param dataLength
     * @return true - if the Queue size after adding reaches the max size. 
     *         false - otherwise. 
     * @throws PssInternalException 
     */
    private boolean isFull(int dataLength) throws PssInternalException
    {
        // Full means reaching the max, not only passing it: total 900 plus 100 against a max of
        // 1000 counts as full.
        if (m_queueTotalSize + dataLength < m_queueMaxSize)
        {
            // after adding data size is smaller than queue - add is possible  
            return false; // not full
        }
        
        return true;
    }

    /**
     * Current capacity in percents - representing the currently used percentage of the queue
     * determined by the registry config per queue type
     * @throws PssInternalException 
     */
    public int getCurrentCapacityPercentSimulateAdd(int dataLength) throws PssInternalException
    {
        // Computed in double so the sum and ratio are not integer arithmetic, e.g. 250 of 1000
        // bytes gives 25. The cast truncates. With a max size of 0 the result is
        // Integer.MAX_VALUE, or 0 for an empty queue.
        double simulatedSize = (double)m_queueTotalSize + dataLength;

        double percent = 100.0 * simulatedSize / m_queueMaxSize; 

        return (int)percent;
    }
    
    /**
     * Start sending the queue
     * @param out
     * @param startTimeSlice
     * @param amountOfTimeSlices
     * @throws PssInternalException 
     */
	public synchronized void sendQueue(OutputStream out, Long startTimeSlice, Integer amountOfTimeSlices) throws PssInternalException
    {
        // The send and the delay reset both happen under the queue lock, so addToQueue and
        // removeFromQueue wait until they finish. The reset is skipped if the send throws.
        DataQueueSender queueSender = new DataQueueSender(this, out);
        
        queueSender.sendQueue(startTimeSlice, amountOfTimeSlices);
        // allow ALL delay to the next sending & tracking.
        m_delayManager.reset();
    }
	
	/**
	 * Backup the current queue
	 */
    public synchronized void backup()
    {
        m_backupManager.backup();
    }
    
    /**
     * @return the backup manager
     */
    public StsBackupManager getBackup()
    {
        return m_backupManager;
    }
    
    /**
     * Get the size of the queue.
     * @return total size
     */
    public long getSizeBytes()
    {
        return m_queueTotalSize;
    }
    
    /**
     * @return  The actual time-sliced data.
     */	
    public HashMap<String,DataCell> getInternalData()
    {
    	// Returns the live map, not a copy. Changes made through it are not reflected in
    	// m_queueTotalSize.
    	return m_data;
    }

    /**
     * @return true  if sort should be done in ascending order, 
     *        false if sort should be done in descending order.
     */
	public boolean isAscending()
    {
        return m_isAscendingSort;
    }
    
	/**
	 * @return The failure folder of this queue type
	 */
	public String getFailuresFolder()
    {
        return m_failuresFolder;
    }

	public StsDelay getStsDelay()
    {
        return m_delayManager;
    }
}
