/*
 * Represents one role row with an integer id, a name and a scope, read through loadObject and
 * written through fillObjectProperties. A role is created with a fresh id from getNewId,
 * referenced by id, built from a query row, or found by name, where the name query yields only the
 * id and an instance for that id is returned.
 */
package com.sydalia.infra.db;

import com.sydalia.infra.parameters.Parameters;
import com.sydalia.infra.update.core.version.UpdateVersion;
import com.sydalia.shared.exception.PssInternalException;
import com.sydalia.shared.retriever.RetrieverException;
import com.sydalia.shared.util.dbms.I3DbQuery;

import java.util.HashMap;

public class DbRole extends DatabaseObjectKeyInteger
{
	private static final String QUERIES_FILE = "in_db_role.xml";
	
	public static final String ID = "ROLE_ID";
	public static final String NAME = "ROLE_NAME";
	public static final String SCOPE = "ROLE_SCOPE";

	private String m_name;
	private String m_scope;
	

	public DbRole(int id, boolean addMode)
	{
		super(id, addMode);
	}
	
	/**
	 * Add mode with a new id; getNewId is evaluated as the argument to super, before the name and
	 * scope are stored.
	 */
	public DbRole(String name, String scope) throws PssInternalException
	{
		super(getNewId(), true);
		
		m_name = name;
		m_scope = scope;
	}
	
	public DbRole(HashMap<String, String> row) throws PssInternalException
	{
		super(row, "");

	}

	/**
	 * Only name and scope are set here; the id column is named separately by getIdField.
	 */
	protected void fillObjectProperties(Parameters properties, boolean isForDb) throws PssInternalException
	{
		properties.setParameter(NAME, m_name);
		properties.setParameter(SCOPE, m_scope);
	}

	protected String getQueriesFile()
	{
		return QUERIES_FILE;
	}

	protected String getIdField()
	{
		return ID;
	}

	protected boolean isUpdatable()
	{
		return true;
	}

	protected boolean loadObject(HashMap<String, String> dbResult, UpdateVersion fromVersion) throws PssInternalException
	{
		m_name = dbResult.get(NAME);	
		m_scope = dbResult.get(SCOPE);	
		
		return true;
	}
	
	public String getName() throws PssInternalException
	{
		load();
		return m_name;
	}
	
	public String getScope() throws PssInternalException
	{
		load();
		return m_scope;
	}
	
	public void setScope(String scope) throws PssInternalException
	{
		load();
		m_scope = scope;
	}

	public void setName(String name) throws PssInternalException
	{
		load();
		m_name = name;
	}
	
	/**
	 * A null from findIdByName means no row; mandatory then throws a DatabaseException with the
	 * name, otherwise null. A found id yields a non-add instance whose fields are not fetched
	 * here.
	 */
	public static DbRole loadByName(String name, boolean mandatory) throws PssInternalException
	{
		Integer id = findIdByName(name);
		if (id == null)
		{
			if (mandatory)
				throw new DatabaseException(null, "role '" + name + "' not found in INFRA DB");
			
			return null;
		}
		else
		{
			return new DbRole(id.intValue(), false);
		}
	}
	
	private static Integer findIdByName(String name) throws PssInternalException
	{
		try
		{
			Parameters queryParameters = new Parameters();
			queryParameters.setParameter(DbRole.NAME, name);
			
			// Only the first matching row is used; a RetrieverException from the query is wrapped
			// in a DatabaseException carrying the name.
			I3DbQuery query = new I3DbQuery("GetIdByName", QUERIES_FILE, queryParameters);
			if (query.skipToNextRow())
			{
				String id = query.getCurrentRowColumnValue(DbRole.ID);
				return new Integer(id);
			}
			else
			{
				return null;
			}
		}
		catch(RetrieverException e)
		{
			throw new DatabaseException(e, "error loading role by name '" + name + "'");
		}
	}
	
	public static DbRole loadById(int id, boolean mandatory) throws PssInternalException
	{
		DbRole role = new DbRole(id, false);
		return (DbRole)role.loadObjectFromDb(mandatory);
	}
	
	/**
	 * Parses with Integer.parseInt, so a non-numeric id throws NumberFormatException before any
	 * query runs.
	 */
	public static DbRole loadById(String id, boolean mandatory) throws PssInternalException
	{
		return loadById(Integer.parseInt(id), mandatory);
	}
	
	public static void cleanDeleted() throws PssInternalException
	{
		DatabaseObject.cleanDeleted(QUERIES_FILE);
	}
}
