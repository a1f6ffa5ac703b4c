/*
 * Maps one SLA availability record, keyed by an integer id, that holds a red and a yellow
 * threshold for one instance. loadObject reads the id, instance, red and yellow values from a
 * query result. fillObjectProperties writes them back, along with the technology code taken from
 * the instance. Every getter and setter calls load first. Saving goes through
 * addOrUpdateIfRequired, which looks up the record for the instance and then either adds a new
 * record or updates the existing one under its id.
 */
package com.sydalia.infra.db;

import com.sydalia.infra.parameters.Parameters;
import com.sydalia.infra.update.core.version.UpdateVersion;
import com.sydalia.shared.exception.PssInternalException;
import com.sydalia.shared.util.dbms.I3DbQuery;

import java.util.HashMap;

public class DbInstanceSlaAvailability extends DatabaseObjectKeyInteger
{
	private static final String QUERIES_FILE = "in_db_instance_sla_availability.xml";

	public static final String ID = "SLA_ID";
	public static final String TECHNOLOGY = "SLA_TECHNOLOGY_CODE";
	public static final String INSTANCE = "SLA_INSTANCE_ID";
	public static final String RED = "SLA_RED";
	public static final String YELLOW = "SLA_YELLOW";
	
	private DbInstance				m_instance;
	private int						m_id;
	private double 					m_red; 
	private double 					m_yellow;


	public DbInstanceSlaAvailability(HashMap<String, String> recordValues, String prefix) throws PssInternalException 
	{
		super(recordValues, prefix);
	}
	
	public DbInstanceSlaAvailability() throws PssInternalException 
	{
	}

	public DbInstanceSlaAvailability(int key, boolean addMode) 
	{
		super(key, addMode);
	}

	
	@Override
	protected String getQueriesFile()
	{
		return QUERIES_FILE;
	}

	@Override
	protected String getIdField()
	{
		return ID;
	}


	/**
	 * Needs m_instance to be set, because the technology code comes from it rather than from a
	 * field; the technology column is written here but loadObject never reads it back.
	 */
	@Override
	protected void fillObjectProperties(Parameters queryParameters, boolean inDb) throws PssInternalException
	{
		queryParameters.setParameter(ID, m_id);
		queryParameters.setParameter(TECHNOLOGY, m_instance.getTechnology().getCode());
		queryParameters.setParameter(INSTANCE, m_instance.getId());
		queryParameters.setParameter(RED, m_red);
		queryParameters.setParameter(YELLOW, m_yellow);
	}
	
	
	@Override
	protected boolean isUpdatable()
	{
		return true;
	}

	/**
	 * Each of ID, INSTANCE, RED and YELLOW must be present and parseable, or the parse throws. The
	 * instance is created with addMode false and carries only its id.
	 */
	@Override
	protected boolean loadObject(HashMap<String, String> queryResult, UpdateVersion dbVersion) throws PssInternalException
	{
		//load object properties from returned DB query result
		String id; 
		id = queryResult.get(ID);
		m_id = Integer.parseInt(id);
		
		id = queryResult.get(INSTANCE);
		m_instance = new DbInstance(Integer.parseInt(id), false);
		
		String red = queryResult.get(RED);
		m_red = Double.parseDouble(red);
		String yellow = queryResult.get(YELLOW);
		m_yellow = Double.parseDouble(yellow);
		
		return true;
	}
	
	public void setRed(double red) throws PssInternalException
	{
		// load runs before the assignment, so the value set here is the one left in the field.
		load();
		m_red = red;
	}

	public double getRed() throws PssInternalException
	{
		load();
		return m_red;
	}

	public void setYellow(double yellow) throws PssInternalException
	{
		load();
		m_yellow = yellow;
	}

	public double getYellow() throws PssInternalException
	{
		load();
		return m_yellow;
	}

	public void setInstance(DbInstance dbInstance) throws PssInternalException
	{
		load();
		m_instance = dbInstance;
	}

	public  DbInstance getInstance() throws PssInternalException
	{
		load();
		return m_instance;
	}
	
	/**
	 * Returns the SLA_ID of the first row that GetSlaByInstance yields, or null when the instance
	 * has no row.
	 */
	private static Integer findIdByInstance(DbInstance dbInstance) throws PssInternalException
	{
		Parameters queryParameters = new Parameters();
			queryParameters.setParameter(INSTANCE, dbInstance.getId());
		I3DbQuery query = new I3DbQuery("GetSlaByInstance", QUERIES_FILE, queryParameters);
		if(!query.skipToNextRow())
			return null;
		
		String id = query.getCurrentRowColumnValue(ID);
		return new Integer(id);
	}
	
	public static DbInstanceSlaAvailability loadByInstance(DbInstance dbInstance, boolean mandatory) throws PssInternalException 
	{
		Integer id = findIdByInstance(dbInstance);
		if(id == null)
		{
			if(mandatory)
				throw new DatabaseException(null, "instance (" + dbInstance.getId() + ") sla not found in INFRA DB");
			
			return null;
		}

		// The returned object carries only the key found for the instance; its fields are read
		// later through its getters.
		return new DbInstanceSlaAvailability(id.intValue(), false);
	}

	public static DbInstanceSlaAvailability loadById(int id, boolean mandatory) throws PssInternalException
	{
		DbInstanceSlaAvailability dbInstanceSlaAvailability = new DbInstanceSlaAvailability(id, false);
		return (DbInstanceSlaAvailability) dbInstanceSlaAvailability.loadObjectFromDb(mandatory); 
	}

	@Override
	public boolean addOrUpdate() throws PssInternalException
	{
		// Updates the existing record for the instance if there is one, otherwise adds a new one.
		return addOrUpdateIfRequired(true);
	}
	
	@Override
	public boolean addIfNotExist() throws PssInternalException
	{
		// Adds only when the instance has no record yet; an existing record is left untouched.
		return addOrUpdateIfRequired(false);
	}
	
	// an instance has at most one SLA record, so the existing one is looked up by instance
	private boolean addOrUpdateIfRequired(boolean update) throws PssInternalException
	{
		// Example: if instance 7 already has record 12, addOrUpdate takes key 12 from that record,
		// updates it and returns false, while addIfNotExist returns false without writing. If
		// instance 7 has no record, this object is added and true is returned.
		DbInstanceSlaAvailability dbSlaAvailability = DbInstanceSlaAvailability.loadByInstance(m_instance, false);
		if(dbSlaAvailability == null)
		{
			add();
			return true;
		}
		else if(update)
		{
			super.setKey(new Integer(dbSlaAvailability.getId()));
			update();
		}
		
		return false;
	}
}
