/*
 * Maps one permission operation row, an integer id plus a name, onto the DatabaseObjectKeyInteger
 * persistence base. Its overrides supply the queries file, the id column, the name written by
 * fillObjectProperties and the name read back by loadObject. Static lookups find an operation by
 * name or by id. Instances built from only an id call load() inside getName before returning the
 * name.
 */
package com.sydalia.infra.db;

import com.sydalia.infra.parameters.Parameters;
import com.sydalia.infra.update.core.version.UpdateVersion;
import com.sydalia.shared.exception.PssInternalException;
import com.sydalia.shared.retriever.RetrieverException;
import com.sydalia.shared.util.dbms.I3DbQuery;

import java.util.HashMap;

public class DbPermissionOperation extends DatabaseObjectKeyInteger
{
	private static final String QUERIES_FILE = "in_db_permission_operation.xml";

	public static final String ID = "PERMISSION_OPERATION_ID";
	private static final String NAME = "PERMISSION_OPERATION_NAME";

	private String m_name;

	public DbPermissionOperation(int id, boolean addMode)
	{
		super(id, addMode);
	}

	/**
	 * Takes a fresh id from getNewId and starts in add mode, for creating a new row with the given
	 * name.
	 */
	public DbPermissionOperation(String name) throws PssInternalException
	{
		super(getNewId(), true);
		m_name = name;
	}

	public DbPermissionOperation(HashMap<String, String> row) throws PssInternalException
	{
		super(row, "");
	}
	
	@Override
	protected void fillObjectProperties(Parameters properties, boolean isForDb) throws PssInternalException
	{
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
	 * Always throws DatabaseException with no cause, so existing rows cannot be changed through
	 * this method.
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
		return true;
	}

	@Override
	protected String getIdField()
	{
		return ID;
	}

	public String getName() throws PssInternalException
	{
		load();
		return m_name;
	}
	
	private static Integer findIdByName(String name) throws PssInternalException
	{
		try
		{
			Parameters queryParameters = new Parameters();
			queryParameters.setParameter(NAME, name);
	
			I3DbQuery query = new I3DbQuery("GetIdByName", QUERIES_FILE, queryParameters);
			// Only the first row is read, and no row means the name is unknown, so null is
			// returned. The id text is parsed as an Integer, which throws NumberFormatException if
			// it is not numeric.
			if (!query.skipToNextRow())
			{
				return null;
			}
			String id = query.getCurrentRowColumnValue(ID);
			return new Integer(id);
		}
		catch (RetrieverException re)
		{
			throw new DatabaseException(re, "error loading permission operation by name '" + name + "'");
		}
	}

	public static DbPermissionOperation loadByName(String name, boolean mandatory) throws PssInternalException {
		Integer id = findIdByName(name);
		if (id == null)
		{
			if (mandatory) {
				throw new DatabaseException(null, "permission operation '" + name + "' not found in INFRA DB");
			}
			return null;
		}
		// Returns an instance in non-add mode holding only the id; the name is filled later when
		// getName calls load().
		return new DbPermissionOperation(id, false);
	}
	
	public static DbPermissionOperation loadById(int id, boolean mandatory) throws PssInternalException {
		DbPermissionOperation operation = new DbPermissionOperation(id, false);
		return (DbPermissionOperation) operation.loadObjectFromDb(mandatory);
	}

	/**
	 * Integer.parseInt throws NumberFormatException for null or non-numeric text, before any
	 * database access.
	 */
	public static DbPermissionOperation loadById(String id, boolean mandatory) throws PssInternalException {
		return loadById(Integer.parseInt(id), mandatory);
	}
	
	/**
	 * Clean all DbPermissionOperation entries marked as deleted 
	 */
	public static void cleanDeleted() throws PssInternalException
	{
		cleanDeleted(QUERIES_FILE);
	}
}
