package com.sydalia.infra.sts.core;

import com.sydalia.infra.communication.services.CacheUpdate;
import com.sydalia.infra.sts.core.i3fp.DeleteManager;
import com.sydalia.infra.sts.core.i3fp.loader.StsLoaderTypeMemory;
import com.sydalia.infra.sts.core.i3fp.loader.StsLoaderTypeNoMemory;
import com.sydalia.shared.util.time.I3Time;
import com.sydalia.shared.connectionpool.ConnectionManager;
import com.sydalia.shared.exception.InfraException;
import com.sydalia.shared.exception.PssInternalException;
import com.sydalia.shared.logger.Level;
import com.sydalia.shared.util.sts.StsLogger;

import java.io.InputStream;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;

/**
 *
 * A container of several SnapshotUnit units.
 *
 */
public class StsUnits {
	/**
	 * The string identifying the start of the units data.
	 */
	public static final String UNITS = "UNITS";

	/**
	 * The start of units data that carries the sender's queue delay: UNITS_NEW, DELAY, the delay.
	 */
	public static final String UNITS_NEW = "UNITSNEW";

	public static final String DELAY = "DELAY";
	
	/**
	 * The connection manager used to manage the connection to the database used to store the units data.
	 * We keep only one connection for each STS unit load to store all the unit data in one transaction. 
	 */
	private ConnectionManager m_connectionManager;
	
	/**
	 * The (sole) connection used to store the units data.
	 */
	private Connection m_connection;

	/**
	 * The entities which STS refreshed their cache due to cache issue (unknown instance entity ID).
	 */
	private static volatile List<Integer> m_entitiesRefresh = Collections.synchronizedList(new LinkedList<Integer>()); 
		
	/**
	 * Load the units data from the given communication stream into the database.
	 * 
	 * @param in The given communication stream to read the units from.
	 * @param manager A control interface used to control the receiver communication protocol.
	 * @param instances If we attempt to load data for an instance that does not exist we drop its data. 
	 * For that we need to know the IDs of the ingested instances.
	 * 
	 * @throws PssInternalException If a system error occurred.
	 */
	public void load(InputStream in, DeleteManager manager, HashSet<Integer> instances) throws PssInternalException {
		SeperatedFieldsInputStream fields = new SeperatedFieldsInputStream(in);
		// The stream must start with UNITS, or UNITS_NEW followed by the delay, otherwise loading
		// fails before anything is deleted.
		String start = fields.getNextField(true); // skip the units start string
		if (start.equals(UNITS_NEW)) {
			fields.getNextFieldAndCheckValue(DELAY, true);
			fields.getNextField(true); // the sender's queue delay
		} else if (!start.equals(UNITS)) {
			throw new InfraException(null, "units start expected, found " + start);
		}
		manager.deleteAllUnits();
		// These are reset on every load, so the finally block only frees a connection taken during
		// this call.
		m_connectionManager = null;
		m_connection = null;
		
		try {
			loadWorker(fields,manager, instances);
		} finally {
	        if ( m_connectionManager != null )
	        	m_connectionManager.freeConnection(m_connection);
	        
			fields.close();
		}
	}
	
	/**
	 * Load the units data from the given communication stream into the database.
	 * 
	 * @param fields The given stream field to read the units from.
	 * @param manager A control interface used to control the receiver communication protocol.
	 * @param instances If we attempt to load data for an instance that does not exist we drop its data. 
	 * For that we need to know the IDs of the ingested instances.
	 * 
	 * @throws PssInternalException If a system error occurred.
	 */
	private void loadWorker(SeperatedFieldsInputStream fields, DeleteManager manager, HashSet<Integer> instances) throws PssInternalException {
        // Log current time slice and difference between current time and time slice. Log the oldest timeslice 
        // we found in the units and not just the current.        
		long timesliceCurrent = StsUnit.getCurrentTimeSlice();
		long timesliceMin = timesliceCurrent;
		long start = System.currentTimeMillis();
				
		StsUnit unit;
		// produce() returns null when no further UNIT marker follows. loadUnit() must consume each
		// unit's rows before the next unit is read.
		for ( unit = StsUnit.produce(fields) ; unit != null ; unit = StsUnit.produce(fields) ) {
			long unitTimeslice = unit.getTimeslice();
			if (unitTimeslice < timesliceMin)
				timesliceMin = unitTimeslice;
			loadUnit(fields,manager, instances, unit);						
		}
		        
        long end = System.currentTimeMillis();
        long elapsedTime = end - start;
        // The summary is logged only when some time elapsed and FINE is enabled.
        if ( elapsedTime > 0 && StsLogger.getLoader().isLoggerLevelEnabled(Level.FINE) )
                StsLogger.getLoader().fine( "Loading unit (ALL_UNITS) data for table (ALL_TABLES) " + 
									        "timeslice (" + timesliceMin + ") " +
									        "current timeslice (" + timesliceCurrent + " [" + (timesliceCurrent - timesliceMin) + "]) " +
									        "time in slice (" + (I3Time.getTime() - timesliceCurrent) + ") " +
									        "entity (ALL) finished, elapsed time - " + elapsedTime + " millis");
	}
	
    /**
     * Load the given unit data to the database or to memory.
     * 
     * @param fields The given communication stream to read the unit from.
     * @param manager A control interface used to control the receiver communication protocol.
     * @param instances If we attempt to load data for an instance that does not exist we drop its data. 
     * For that we need to know the IDs of the ingested instances.
     * @param unit The given unit to load the database.
     * @throws PssInternalException If a system error occurred.
     */
	private void loadUnit(SeperatedFieldsInputStream fields, DeleteManager manager, HashSet<Integer> instances, StsUnit unit) throws PssInternalException {
		// At most one connection per load. It is opened by the first unit whose table starts with
		// PW_. Auto-commit is off, so rows become visible only through the loader commits. Units
		// before it get a null connection.
		if ( m_connection == null && unit.isConnectionRequired() == true ) {
			m_connectionManager = ConnectionManager.getInstance();
			m_connection = m_connectionManager.getConnection("pw-sts");
	        try {
				m_connection.setAutoCommit(false);
			} catch (SQLException se) {
				throw new PssInternalException("Failed to setAutoCommit(false) due to: " + se.getMessage(), se);
			}
		}
		
		boolean dbLoadOk = false;

		// Check if the entity that sends the unit is non-existing. The check is only valid 
		// for INSTANCE units.
		if (unit.isType(StsEntryPropertiesType.INSTANCE) && instances.contains(unit.getEntityId()) == false) {
		    // Refresh the cache once for each unknown entity.
		    if ( !m_entitiesRefresh.contains( unit.getEntityId() ) )
		    {
		        // The list is static, so the cache is refreshed at most once per unknown entity
		        // for the life of the class, not once per load.
		        new CacheUpdate().update();
		        m_entitiesRefresh.add( unit.getEntityId() );
		    }

			// Rows of an unknown instance are still read through the memory loader so the stream
			// stays aligned. The unit counts as handled and is removed.
			StsLogger.getLoader().log(Level.WARNING,"1001314","dropping non existing instance",new Object[] { Integer.valueOf(unit.getEntityId()) });
			// Do fake loading to handle the units rows. 
			unit.loadRows(fields, new StsLoaderTypeMemory());
			dbLoadOk = true;
		}
		else 
			dbLoadOk = unit.loadRows(fields, new StsLoaderTypeNoMemory(m_connection));
		
    	// Units that failed to load or commit are not reported as received.
    	if (dbLoadOk) // if no exception and commit was successful we remove the unit from stream
    		manager.receiveUnit(unit.getUniqueId());
	}
}
