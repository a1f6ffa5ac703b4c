package com.sydalia.shared.util.sts;

import com.sydalia.infra.sts.core.StsEntryPropertiesType;
import com.sydalia.infra.sts.core.StsRegistrySettings;
import com.sydalia.infra.sts.core.collector.DataInjectorFactory;
import com.sydalia.infra.sts.core.collector.StsDataInjector;
import com.sydalia.infra.sts.core.collector.lru.LruDataNode;
import com.sydalia.infra.sts.core.collector.lru.LruDataQueue;
import com.sydalia.infra.sts.core.collector.lru.LruDataQueues;
import com.sydalia.infra.sts.core.collector.statistics.StsStatisticsReporter;
import com.sydalia.infra.sts.core.collector.statistics.StsStatisticsThread;
import com.sydalia.shared.exception.InfraException;
import com.sydalia.shared.exception.PssInternalException;

import java.util.Hashtable;

/*********************************
 * The StsDataManager is a general manager class for the STS.<br>
 * The STS is managed as a set of tables, each with its own data injector.<br><br>
 * The manager holds 3 types of tables:<br>
 * <ul>
 * <li>The <i>Activity</i> table<br>
 * 	Records are stored with the entity Id they relate to.</li>
 * <li>The <i>Dictionary</i> table<br>
 * 	Records are identified by a hash of their data and stored with entity Id -1.<br>
 * 	A record whose hash is already present in the table's LRU queue is not stored again.</li>
 * <li>The <i>Alerts</i> table<br>
 * 	A single table named "alerts" where alerts are written to.</li>
 * </ul>
 * The max LRU queue size (in MB) and the node expiration are read from the STS registry.
 *
 * @see StsDataInjector
 * @see StsRegistrySettings
 * @see LruDataQueue
 */
public class StsDataManager
{
	/**
	 * Static, so every manager in the JVM shares these queues by table name. A dictionary table
	 * added by one manager also filters duplicates for other managers that use the same table
	 * name.
	 */
	private static Hashtable< String, LruDataQueue > m_queues =	new Hashtable< String, LruDataQueue >();
	static 
	{
		// Runs once, when the class loads. As a daemon thread it does not keep the JVM alive.
		StsStatisticsThread t = new StsStatisticsThread(false);
		t.setDaemon(true);
		t.start();
	}
	
	/**
	 * Per instance: each manager injects only the tables it added itself.
	 */
	private Hashtable< String, StsDataInjector > m_injectors;
	private int m_lruQueueMaxSizeMb;
	private long m_lruQueueNodeExpiration;
	private boolean m_isImmediateLoad = false;
	private boolean m_collectStatistics;
	private StsDataInjector m_lastInjector;
	
	public StsDataManager() throws PssInternalException
	{
		m_injectors = new Hashtable< String, StsDataInjector >();
		// Read once here. A queue is created only the first time a dictionary table name is added,
		// so the sizes come from the manager that added that name first.
		m_lruQueueMaxSizeMb	= StsRegistrySettings.getInstance().getSettingInt("lru-queue-max-size-mb");
		m_lruQueueNodeExpiration = StsRegistrySettings.getInstance().getSettingLong("lru-queue-node-expiration");
		// While this is false, addStatistics returns before doing any work.
		m_collectStatistics = false;
	}
	
	
	public void setImmediateLoad(boolean isImmediate)
	{
		m_isImmediateLoad = isImmediate;
	}
	
	/**********************
	 * General method for adding a table (<i>Dictionary, Activity</i> or <i>Alerts</i>).
	 *
	 * @param tableName the table name
	 * @param columns the table columns names
	 * @param isDictionaryTable does the table should apply the LRU queue algorithm for its records
	 * @throws PssInternalException
	 */
	private void addTable(String tableName, String[] columns, boolean isDictionaryTable) throws PssInternalException
	{
		// Adding a table name again reuses its injector and ignores the new columns.
		// m_lastInjector is set in both cases, so addRecordForLastTable writes to the table added
		// most recently.
		m_lastInjector = m_injectors.get(tableName);
		if(m_lastInjector == null)
		{
			m_lastInjector = DataInjectorFactory.produceInjector(tableName, columns);
			m_injectors.put(tableName, m_lastInjector);
		}
		// Only dictionary tables get a queue. getQueue throws for a name that never had one.
		synchronized (m_queues)
		{
			if (isDictionaryTable && m_queues.get(tableName) == null)
			{
				m_queues.put(tableName, LruDataQueues.getQueue(m_lruQueueMaxSizeMb, m_lruQueueNodeExpiration));
			}
		}
	}
	
	// The alerts table always has the fixed name "alerts"
	public void addAlertsTable(String[] columns) throws PssInternalException
	{
		// Uses the same injector map as other tables, so an activity table named "alerts" is the
		// same table.
		addTable("alerts", columns, false);
	}

	/**********************
	 * Loads a <i>Dictionary</i> table.
	 *
	 * @param tableName the table name
	 * @param columns the table columns names
	 * @throws PssInternalException
	 */
	public void addDictionaryTable(String tableName, String[] columns) throws PssInternalException
	{
		addTable(tableName, columns, true);
	}

	/**********************
	 * Loads an <i>Activity</i> table.
	 *
	 * @param tableName the table name
	 * @param columns the table columns names
	 * @throws PssInternalException
	 */
	public void addActivityTable(String tableName, String[] columns) throws PssInternalException
	{
		addTable(tableName, columns, false);
	}


	/******************
	 * Adds a unique record to a <i>Dictionary</i> table. The entity Id is ignored.
	 *
	 * @param tableName the handled table name
	 * @param entityId ignored
	 * @param timeSlice the sampling time of this dictionary
	 * @param record the data
	 * @param recordHash hash of the given data
	 * @throws PssInternalException the table is not defined or the record could not be added
	 * @see LruDataQueue
	 */
	@Deprecated
	public void addDictionaryRecord(String tableName, int entityId, long timeSlice, String[] record, long recordHash) throws PssInternalException
	{
		// The entity Id is dropped; dictionary records are always stored with -1.
		addDictionaryRecord(tableName, timeSlice, record, recordHash);
	}

    /******************
     * Adds a unique record to a <i>Dictionary</i> table. The entity Id is ignored.
     *
     * @param tableName the handled table name
     * @param entityId ignored
     * @param timeSlice the sampling time of this dictionary
     * @param record the data
     * @param recordHash hash of the given data
     * @throws PssInternalException the table is not defined or the record could not be added
     * @see LruDataQueue
     */
    @Deprecated
    public void addDictionaryRecord(String tableName, String entityId, long timeSlice, String[] record, long recordHash) throws PssInternalException
    {
        // The entity Id is dropped; dictionary records are always stored with -1.
        addDictionaryRecord(tableName, timeSlice, record, recordHash);
    }

    /******************
	 * Adds a unique record to a <i>Dictionary</i> table. The record is stored with entity Id -1.<br>
	 * The record hash is given as an argument and it is perceived as unique.<br>
	 * A node with the hash is added to the table's {@link LruDataQueue}. The record is added only if the hash is not already present in the queue.
	 *
	 * @param tableName the handled table name
	 * @param timeSlice the sampling time of this dictionary
	 * @param record the data
	 * @param recordHash hash of the given data
	 * @throws PssInternalException the table is not defined or the record could not be added
	 * @see LruDataQueue
	 */
	public void addDictionaryRecord(String tableName, long timeSlice, String[] record, long recordHash) throws PssInternalException
	{
	    // add only non duplicate values
        if (getQueue(tableName).contains(recordHash))
        {
            return;
        }
        // The record is written before its hash is queued. If addRecord throws, the hash stays out
        // of the queue, so a retry is not dropped as a duplicate.
        getInjector(tableName).addRecord(-1, timeSlice, record, StsEntryPropertiesType.DICTIONARY, null);
        getQueue(tableName).add(new LruDataNode(recordHash));
        addStatistics(record, -1, StsEntryPropertiesType.DICTIONARY);
	}

    /**********************
     * Adds a record to an <i>Activity</i> table.
     * @param tableName the handled table name
     * @param entityId the entity the data is related to
     * @param timeSlice the data timestamp
     * @param record (the data itself)
     * @throws PssInternalException an error occurred
     */
    public void addActivityRecord(String tableName, int entityId, long timeSlice, String[] record) throws PssInternalException
    {
        addRecord(tableName, entityId, timeSlice, record, StsEntryPropertiesType.INSTANCE, null);
    }

    public void addActivityRecord(String tableName, String entityId, long timeSlice, String[] record) throws PssInternalException
    {
        // Integer.parseInt throws NumberFormatException for a null or non-numeric Id, not
        // PssInternalException.
        addActivityRecord(tableName, Integer.parseInt(entityId), timeSlice, record);
    }

    public void addSmartLinkActivityRecord(String tableName, int entityId, long timeSlice, String[] record, String smartLinkFileName) throws PssInternalException
    {
        addRecord(tableName, entityId, timeSlice, record, StsEntryPropertiesType.INSTANCE, smartLinkFileName);
    }

    public void addSmartLinkActivityRecord(String tableName, String entityId, long timeSlice, String[] record, String smartLinkFileName) throws PssInternalException
    {
        // Integer.parseInt throws NumberFormatException for a null or non-numeric Id.
        addSmartLinkActivityRecord(tableName, Integer.parseInt(entityId), timeSlice, record, smartLinkFileName);
    }
    
    public void addCorrelationRecord(String tableName, int entityId, long timeSlice, String[] record) throws PssInternalException
    {
        addRecord(tableName, entityId, timeSlice, record, StsEntryPropertiesType.ENVIRONMENT, null);
    }

    public void addAlertsRecord(int entityId, long timeSlice, String[] record) throws PssInternalException
    {
        addRecord("alerts", entityId, timeSlice, record, StsEntryPropertiesType.ALERTS, null);
    }    
	
	/**********************
	 * Adds a record of the given type to the named table
	 * @param entityId the entity the data is related to
	 * @param timeSlice the data timestamp
	 * @param columns (the data itself)
	 * @throws PssInternalException an error occurred
	 */
	private void addRecord(String tableName, int entityId, long timeSlice, String[] columns, StsEntryPropertiesType type, String smartLinkFileName) throws PssInternalException
	{
		getInjector(tableName).addRecord(entityId, timeSlice, columns, type, smartLinkFileName);
        addStatistics(columns, entityId, type);
	}

    public void addRecordForLastTable(int entityId, long timeSlice, String[] columns) throws PssInternalException
    {
        // Skips the table-name lookup. Calling this before any add*Table call leaves
        // m_lastInjector null and throws NullPointerException.
        m_lastInjector.addRecordWorker(entityId, timeSlice, columns, StsEntryPropertiesType.INSTANCE, null, true);
        addStatistics(columns, entityId, StsEntryPropertiesType.INSTANCE);
    }

    /**********************
     * If statistics collection is enabled, 
     * records statistics about the entity data sent and reports it to the {@link StsStatisticsReporter}
     * @param columns the actual data sent. This is processed to count the data characters.
     * @param entityId the entity the data is related to
     * @param type the StsEntryPropertiesType (dictionary etc.)
     */
    private void addStatistics(String[] columns, int entityId, StsEntryPropertiesType type)
    {
        if (!m_collectStatistics)
        {
            return;
        }
        long size = 0;
        // A null array throws NullPointerException. Null elements are skipped, e.g. {"ab", null,
        // "cde"} gives size 5.
        for (String column : columns)
        {
            // the size is approximated by the string length
            if (column != null)
            {
                size += column.length();
            }
        }
        StsStatisticsReporter.addToStatistics(entityId, type, size);
    }

	/**********************
	 * Sends all records that were inserted to the given table
	 *
	 * @throws PssInternalException some error occurred
	 */
	public void sendData(String tableName) throws PssInternalException
	{
	    StsDataInjector injector = getInjector(tableName);
	    // The flag is read at send time, so setImmediateLoad affects the next sendData, not
	    // records already added.
	    injector.setImmediateLoad(m_isImmediateLoad);
	    // Clearing the shared queue after a failed send lets later calls with the same hashes
	    // write those records again instead of dropping them as duplicates. This applies to every
	    // manager using the table.
	    if (!injector.inject())
	    {
	        LruDataQueue queue = m_queues.get(tableName);
	        if (queue != null)
	        {
	            queue.clean(0); // nothing was sent, so the dictionary keys are removed from the queue
	        }
	    }
	}
	
	public void sendData() throws PssInternalException
	{
	    // Key order of a Hashtable is unspecified. An exception from one table stops the tables
	    // after it.
	    for (String table : m_injectors.keySet())
	    {
	        sendData(table);
	    }
	}

	private StsDataInjector getInjector(String tableName) throws PssInternalException
	{
        StsDataInjector injector = m_injectors.get(tableName);
	    if (injector == null)
	    {
	        // Tables are never created on demand; they must be added before records are written or
	        // sent.
	        throw new InfraException(null, "missing table definition for (" + tableName + ')');
	    }
	    return injector;
	    
	}

	private LruDataQueue getQueue(String tableName) throws PssInternalException
	{
		// A queue exists only for names passed to addDictionaryTable, by any manager, since the
		// map is static.
		LruDataQueue queue = m_queues.get(tableName);
	    if (queue == null)
	    {
	        throw new InfraException(null, "missing table definition for (" + tableName + ')');
	    }
	    return queue;
	}

}
