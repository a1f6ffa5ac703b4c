/*
 * Represents one link between an instance and an application tier as a database object with a
 * string key built from both ids, plus a deleted flag. It fills query parameters and stored
 * properties from the two ids and rebuilds them from a result row by parsing the id columns. Its
 * getters call load before returning a field. The static load builds a key-only object and reads
 * it through loadObjectFromDb.
 */
package com.sydalia.infra.db;

import com.sydalia.infra.parameters.Parameters;
import com.sydalia.infra.update.core.version.UpdateVersion;
import com.sydalia.shared.exception.PssInternalException;
import com.sydalia.shared.util.dbms.DbField;

import java.util.HashMap;

public class DbInstanceAppTier extends DatabaseObjectKeyString
{
	private final static String	QUERIES_FILE	= "in_db_instance_apptier.xml";

	public final static String	INSTANCE		= "CONNECTION_INSTANCE";

	public final static String	APPTIER			= "CONNECTION_APPTIER";

	private final static String	DELETED			= "CONNECTION_DELETED";

	private DbInstance			m_instance;

	private DbAppTier			m_apptier;

	private boolean				m_deleted;

	public DbInstanceAppTier(String id, boolean addMode)
    {
		super(id, addMode);
    }

	/**
	 * The key is the instance id, a dash, then the app tier id: instance 12 and tier 5 give 12-5;
	 * the row constructor rebuilds the same format.
	 */
	public DbInstanceAppTier(DbInstance instance, DbAppTier apptier, boolean addMode)
    {
		super(instance.getId() + "-" + apptier.getId(), addMode);
		m_instance = instance;
		m_apptier = apptier;
    }

	/**
	 * Builds both linked objects from the same row with an empty prefix, then sets the key in the
	 * 12-5 form from their ids.
	 */
	public DbInstanceAppTier(HashMap<String, String> row)  throws PssInternalException
	{
		super(row, "");
		m_instance = new DbInstance(row, "");
		m_apptier = new DbAppTier(row);
		setKey(m_instance.getId() + "-" + m_apptier.getId());
	}
	
	protected void addFieldsForComplexId(Parameters queryParameters) throws PssInternalException
	{
		queryParameters.setParameter(INSTANCE, m_instance.getId());
		queryParameters.setParameter(APPTIER, m_apptier.getId());
	}
	
	protected void fillObjectProperties(Parameters properties, boolean isForDb) throws PssInternalException
	{
		properties.setParameter(INSTANCE, m_instance.getId());
		properties.setParameter(APPTIER, m_apptier.getId());
		// The deleted flag is stored as an indication converted from the boolean.
		properties.setParameter(DELETED, DbField.toIndication(m_deleted));
	}

	protected String getQueriesFile()
	{
		return (QUERIES_FILE);
	}

	protected boolean isUpdatable()
	{
		return (true);
	}

	/**
	 * The ids are parsed with Integer.parseInt, so a missing or non-numeric column throws
	 * NumberFormatException; the linked objects are created by id with false as the second
	 * argument.
	 */
	protected boolean loadObject(HashMap<String, String> dbResult, UpdateVersion fromVersion) throws PssInternalException
	{
		String apptierId = dbResult.get(APPTIER);
		m_apptier = new DbAppTier(Integer.parseInt(apptierId), false);
		
		String instanceId = dbResult.get(INSTANCE);
		m_instance = new DbInstance(Integer.parseInt(instanceId), false);
		
		String deleted = dbResult.get(DELETED);
		m_deleted = new DbField(deleted).getIndication();
		
		return (true);
	}
	
	public DbAppTier getAppTier() throws PssInternalException
	{
		load();
		return (m_apptier);
	}
	public DbInstance getInstance() throws PssInternalException
	{
		load();
		return (m_instance);
	}
	public boolean getIsDeleted() throws PssInternalException
	{
		load();
		return (m_deleted);
	}
	
	/**
	 * Builds a key-only link from the two objects and lets loadObjectFromDb fetch it, passing
	 * mandatory through.
	 */
	public static DbInstanceAppTier load(DbInstance dbInstance, DbAppTier dbApptier, boolean mandatory) throws PssInternalException
	{
		DbInstanceAppTier dbInstanceApptier = new DbInstanceAppTier(dbInstance, dbApptier, false);
		return ((DbInstanceAppTier)(dbInstanceApptier.loadObjectFromDb(mandatory)));
	}
	
	public static void cleanDeleted() throws PssInternalException
	{
		DatabaseObject.cleanDeleted(QUERIES_FILE);
	}

}
