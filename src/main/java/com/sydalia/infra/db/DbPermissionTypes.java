/*
 * Loads all permission type rows with one query into an ordered list of DbPermissionType objects,
 * each built from its row.
 */
package com.sydalia.infra.db;

import com.sydalia.shared.exception.PssInternalException;
import com.sydalia.shared.util.dbms.I3DbQuery;

import java.util.LinkedList;

public class DbPermissionTypes
{
	private static final String QUERIES_FILE = "in_db_permission_types.xml";
	private LinkedList<DbPermissionType> m_permissionTypes = new LinkedList<DbPermissionType>();
	
	public LinkedList<DbPermissionType> getList()
	{
		return m_permissionTypes;
	}

	/**
	 * Private, so only loadAll fills the list; getList returns that same list.
	 */
	private void add(DbPermissionType dbPermissionType)
	{
		m_permissionTypes.add(dbPermissionType);
	}

	public static DbPermissionTypes loadAll() throws PssInternalException
	{
		DbPermissionTypes dbPermissionTypes = new DbPermissionTypes();
		I3DbQuery query = new I3DbQuery("GetPermissionTypesAll", QUERIES_FILE);
		// A query with no rows gives an empty list.
		while (query.skipToNextRow())
		{
			DbPermissionType dbPermissionType = new DbPermissionType(query.getCurrentRowValues());
			dbPermissionTypes.add(dbPermissionType);
		}
		return dbPermissionTypes;
	}
}
