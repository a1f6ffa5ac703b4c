/*
 * Maps one permission type row, an integer id plus a name, onto the DatabaseObjectKeyInteger
 * persistence base through its overrides, with lookups by name and by id. loadObject refuses a row
 * named INSTALL when isAtLeastVersion(fromVersion, "9.0.0") is false.
 */
package com.sydalia.infra.db;

import com.sydalia.infra.parameters.Parameters;
import com.sydalia.infra.update.core.version.UpdateVersion;
import com.sydalia.shared.exception.PssInternalException;
import com.sydalia.shared.retriever.RetrieverException;
import com.sydalia.shared.util.dbms.I3DbQuery;

import java.util.HashMap;

public class DbPermissionType extends DatabaseObjectKeyInteger
{

	private static final String QUERIES_FILE = "in_db_permission_type.xml";
	public static final String ID = "PERMISSION_TYPE_ID";
	private static final String NAME = "PERMISSION_TYPE_NAME";
	
	private String m_name;
	
	public DbPermissionType(int id, boolean addMode)
	{
		super(id, addMode);
	}
	
	/**
	 * Allocates a new id with getNewId and starts in add mode.
	 */
	public DbPermissionType(String name) throws PssInternalException
	{
		super(getNewId(), true);
		m_name = name;
	}
	
	public DbPermissionType(HashMap<String, String> row) throws PssInternalException
	{
		super(row, "");
	}

	@Override
	protected void fillObjectProperties(Parameters properties, boolean isForDb) throws PssInternalException {
		properties.setParameter(NAME, m_name);
	}
	
	@Override
	protected String getQueriesFile()
	{
		return QUERIES_FILE;
	}
	
	@Override
	protected boolean isUpdatable()
	{
		return true;
	}
	
	/**
	 * Always throws DatabaseException, so existing rows are not changed through this method.
	 */
	@Override
	public synchronized void update() throws PssInternalException
	{
		throw new DatabaseException(null, "table rows are not allowed for update operations");
	}

	@Override
	protected boolean loadObject(HashMap<String, String> dbResult, UpdateVersion fromVersion) throws PssInternalException
	{
		m_name = dbResult.get(NAME);
		
		// Example: a fromVersion below 9.0.0 with the name 'install' or 'INSTALL' makes loadObject
		// return false, since the comparison ignores case. From 9.0.0 on, or for any other name,
		// it returns true.
		if (!isAtLeastVersion(fromVersion, "9.0.0"))
		{
			if (m_name.equalsIgnoreCase("INSTALL"))
			{
				return false;
			}
		}
		return true;
	}
	
	public String getName() throws PssInternalException
	{
		load();
		return m_name;
	}
	
	@Override
	protected String getIdField()
	{
		return ID;
	}
	
	private static Integer findIdByName(String name) throws PssInternalException
	{
		try
		{
			Parameters queryParameters = new Parameters();
			queryParameters.setParameter(NAME, name);
	
			I3DbQuery query = new I3DbQuery("GetIdByName", QUERIES_FILE, queryParameters);
			// Only the first matching row counts. No row gives null, and a non-numeric id column
			// throws NumberFormatException.
			if (!query.skipToNextRow())
			{
				return null;
			}
			String id = query.getCurrentRowColumnValue(ID);
			return new Integer(id);
		}
		catch (RetrieverException re)
		{
			throw new DatabaseException(re, "error loading permission type by name '" + name + "'");
		}
	}
	
	public static DbPermissionType loadByName(String name, boolean mandatory) throws PssInternalException {
		Integer id = findIdByName(name);
		if (id == null)
		{
			if (mandatory) {
				throw new DatabaseException(null, "permission type '" + name + "' not found in INFRA DB");
			}
			return null;
		}
		// Holds only the id; the name is filled later by load() in getName.
		return new DbPermissionType(id, false);
	}
	
	public static DbPermissionType loadById(int id, boolean mandatory) throws PssInternalException {
		DbPermissionType type = new DbPermissionType(id, false);
		return (DbPermissionType) type.loadObjectFromDb(mandatory);
	}

	public static DbPermissionType loadById(String id, boolean mandatory) throws PssInternalException {
		// parseInt fails with NumberFormatException on null or non-numeric text.
		return loadById(Integer.parseInt(id), mandatory);
	}

	/**
	 * Clean all DbPermissionType entries marked as deleted 
	 */
	public static void cleanDeleted() throws PssInternalException
	{
		cleanDeleted(QUERIES_FILE);
	}
}
