/*
 * Loads every permission operation row with one query and keeps them as DbPermissionOperation
 * objects, each built from its row, in the order the rows arrive.
 */
package com.sydalia.infra.db;

import com.sydalia.shared.exception.PssInternalException;
import com.sydalia.shared.util.dbms.I3DbQuery;

import java.util.LinkedList;

public class DbPermissionOperations
{
	private static final String QUERIES_FILE = "in_db_permission_operations.xml";
	private LinkedList<DbPermissionOperation> m_permissionOperations = new LinkedList<DbPermissionOperation>();
	
	public LinkedList<DbPermissionOperation> getList()
	{
		return m_permissionOperations;
	}

	/**
	 * Private, so only loadAll fills the list, but getList still returns the live list for callers
	 * to change.
	 */
	private void add(DbPermissionOperation dbPermissionOperation)
	{
		m_permissionOperations.add(dbPermissionOperation);
	}

	public static DbPermissionOperations loadAll() throws PssInternalException
	{
		DbPermissionOperations dbPermissionOperations = new DbPermissionOperations();
		I3DbQuery query = new I3DbQuery("GetPermissionOperationsAll", QUERIES_FILE);
		while (query.skipToNextRow())
		{
			DbPermissionOperation dbPermissionOperation = new DbPermissionOperation(query.getCurrentRowValues());
			dbPermissionOperations.add(dbPermissionOperation);
		}
		return dbPermissionOperations;
	}
}
