/*
 * Loads role-permission rows in bulk, for one role, for one user or for all, building each
 * DbRolePermission from the joined column map in result order. Each loader frees its result-set
 * query in a finally block, so the query is released even when building an entry throws.
 * deleteByRoleId loads one role's permissions and deletes them one at a time.
 */
package com.sydalia.infra.db;

import com.sydalia.shared.exception.PssInternalException;
import com.sydalia.shared.util.dbms.I3DbResultSetQuery;

import java.util.HashMap;
import java.util.Hashtable;
import java.util.LinkedList;

public class DbRolesPermissions
{
	private static final String QUERIES_FILE = "in_db_roles_permissions.xml";

	private LinkedList<DbRolePermission> m_rolesPermissions = new LinkedList<DbRolePermission>();

	public void add(DbRolePermission rolePermission)
	{
		m_rolesPermissions.add(rolePermission);
	}
	
	public LinkedList<DbRolePermission> getList()
	{
		return m_rolesPermissions;
	}
	
	/**
	 * Parses with Integer.parseInt; a non-numeric id throws NumberFormatException before any query
	 * runs.
	 */
	public static DbRolesPermissions loadByRoleId(String roleId) throws PssInternalException
	{
		return loadByRoleId(Integer.parseInt(roleId));
	}

	public static DbRolesPermissions loadByRoleId(Integer roleId) throws PssInternalException
	{
		DbRolesPermissions rolesPermissions = new DbRolesPermissions();
		
		Hashtable<String, String>parameters = new Hashtable<String, String>();
		// The parameter key is DbRole's id column name, and the value is passed as a string.
		parameters.put(DbRole.ID, roleId.toString());
		
		I3DbResultSetQuery query = new I3DbResultSetQuery("GetRolesPermissionsByRoleId", QUERIES_FILE, parameters, null);
		try
		{
			HashMap<String, String> columns;
			while ( (columns = query.getNext()) != null)
			{
				DbRolePermission rolePermission = new DbRolePermission(columns);
				rolesPermissions.add(rolePermission);
			}	
		}
		finally
		{
			query.free();
		}
		
		return rolesPermissions;
	}

	public static DbRolesPermissions loadAll() throws PssInternalException
	{
		return load();
	}

	private static DbRolesPermissions load() throws PssInternalException
	{
		DbRolesPermissions rolesPermissions = new DbRolesPermissions();
		
		I3DbResultSetQuery query = new I3DbResultSetQuery("GetRolesPermissionsAll", QUERIES_FILE);
		try
		{
			HashMap<String, String> columns;
			while ( (columns = query.getNext()) != null)
			{
				DbRolePermission rolePermission = new DbRolePermission(columns);
				rolesPermissions.add(rolePermission);
			}	
		}
		finally
		{
			query.free();
		}
		
		return rolesPermissions;
	}

	public static DbRolesPermissions loadByUserId(Integer userId) throws PssInternalException
	{
		DbRolesPermissions rolesPermissions = new DbRolesPermissions();
		
		Hashtable<String, String>parameters = new Hashtable<String, String>();
		// The user lookup passes the literal USER_ID parameter and runs the query named
		// getRolesPermissionsByUserId as written.
		parameters.put("USER_ID", userId.toString());
		
		I3DbResultSetQuery query = new I3DbResultSetQuery("getRolesPermissionsByUserId", QUERIES_FILE, parameters, null);
		try
		{
			HashMap<String, String> columns;
			while ( (columns = query.getNext()) != null)
			{
				DbRolePermission rolePermission = new DbRolePermission(columns);
				rolesPermissions.add(rolePermission);
			}	
		}
		finally
		{
			query.free();
		}
		
		return rolesPermissions;
	}
	
	/**
	 * Deletes each loaded entry separately; an exception from one delete ends the loop, and the
	 * entries after it stay in place.
	 */
	public static void deleteByRoleId(int roleId) throws PssInternalException
	{
		DbRolesPermissions rolesPermissions = DbRolesPermissions.loadByRoleId(roleId);
	
		LinkedList<DbRolePermission> permissions = rolesPermissions.getList();
		for (DbRolePermission rolePermission: permissions)
		{
			rolePermission.delete();
		}		
	}

	public static void deleteByRoleId(String roleId) throws PssInternalException
	{
		deleteByRoleId(Integer.parseInt(roleId));
	}
	
}
