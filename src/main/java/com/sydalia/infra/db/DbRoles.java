/*
 * Loads every role with the GetRolesAll query, building each DbRole from its row in query order,
 * and exposes them as a list; add is private, so only loadAll fills it.
 */
package com.sydalia.infra.db;

import com.sydalia.shared.exception.PssInternalException;
import com.sydalia.shared.util.dbms.I3DbQuery;

import java.util.LinkedList;

public class DbRoles
{
	private static final String QUERIES_FILE = "in_db_roles.xml";

	private LinkedList<DbRole> m_roles = new LinkedList<DbRole>();

	public LinkedList<DbRole> getList()
	{
		return m_roles;
	}
	
	private void add(DbRole dbRole)
	{
		m_roles.add(dbRole);
	}


	public static DbRoles loadAll() throws PssInternalException
	{
		DbRoles dbRoles = new DbRoles();
		
		I3DbQuery query = new I3DbQuery("GetRolesAll", QUERIES_FILE);
		while (query.skipToNextRow())
		{
			DbRole dbRole = new DbRole(query.getCurrentRowValues());
			dbRoles.add(dbRole);
		}
		return dbRoles;
	}

}
