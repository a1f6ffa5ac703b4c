/*
 * Holds roles in a map keyed by Role.getKey(). The map is filled either from role-permission rows,
 * grouped into one Role per role id, or with ready Role objects. Another list can be merged in or
 * subtracted by key, and getList hands out a copy of the contents.
 */
package com.sydalia.infra.roles.core;

import com.sydalia.infra.db.DbRolePermission;
import com.sydalia.shared.exception.PssInternalException;
import com.sydalia.shared.util.roles.core.roles.Role;

import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;

public class RolesList
{
	// /////////////////////////////////////////////////////////////////////////
	// Members
	// /////////////////////////////////////////////////////////////////////////

	protected HashMap<String, Role> m_rolesList = null;

	// /////////////////////////////////////////////////////////////////////////
	// Constructor and init.
	// /////////////////////////////////////////////////////////////////////////

	public RolesList() throws PssInternalException
	{
		m_rolesList = new HashMap<String, Role>();
	}

	/**
	 * load has an empty body here, so init only clears the map unless a subclass overrides load.
	 */
	protected void init() throws PssInternalException
	{
		m_rolesList = new HashMap<String, Role>();
		load();
	}

	protected void load() throws PssInternalException
	{

	}

	// /////////////////////////////////////////////////////////////////////////
	// Add information
	// /////////////////////////////////////////////////////////////////////////

	protected void addToList(DbRolePermission dbRolesPermissions) throws PssInternalException
	{

		// Lookup uses Integer.toString of the role id, so rows group correctly only if a Role's
		// key is that same string; each row adds one permission to the shared Role.
		int roleId = dbRolesPermissions.getRole().getId();
		Role theRole = m_rolesList.get(Integer.toString(roleId));

		if (theRole == null)
		{
			theRole = new Role(dbRolesPermissions.getRole());
			m_rolesList.put(theRole.getKey(), theRole);
		}

		theRole.addToPermissionsSet(dbRolesPermissions);
	}

	public void addToList(Role theDbRole)
	{
		// put overwrites an entry with the same key, so adding a role twice keeps one entry.
		m_rolesList.put(theDbRole.getKey(), theDbRole);
	}

	public void deleteFromList(RolesList theRolesList)
	{

		updateList(theRolesList, false);
	}

	public void addToList(RolesList theRolesList)
	{

		updateList(theRolesList, true);
	}

	/**
	 * Adds or removes each role of the other list by key; the other list itself is left unchanged.
	 */
	private void updateList(RolesList theRolesList, boolean add)
	{
		Iterator<Role> iter = theRolesList.m_rolesList.values().iterator();

		while (iter.hasNext())
		{
			Role theRole = iter.next();
			if (add == true)
				addToList(theRole);
			else
				removeFromList(theRole);
		}
	}

	// /////////////////////////////////////////////////////////////////////////
	// Remove information
	// /////////////////////////////////////////////////////////////////////////

	public void removeFromList(Role theRole)
	{
		m_rolesList.remove(theRole.getKey());
	}

	// /////////////////////////////////////////////////////////////////////////
	// Exist
	// /////////////////////////////////////////////////////////////////////////

	public boolean exists(Role theRole)
	{
		return existsById(theRole.getKey());
	}

	public boolean lastRole(Role role)
	{
		// True only when the map holds exactly one entry and it has this role's key; an empty list
		// gives false.
		if (m_rolesList.size() != 1)
			return false;

		// check if the only that exists is actually the role we current want to
		// delete
		return existsById(role.getKey());
	}

	public boolean existsById(String theRoleid)
	{
		return (m_rolesList.containsKey(theRoleid));
	}

	// /////////////////////////////////////////////////////////////////////////
	// Get
	// /////////////////////////////////////////////////////////////////////////

	public LinkedList<Role> getList()
	{
		// A new list on every call, in HashMap order rather than insertion order.
		return new LinkedList<Role>(m_rolesList.values());
	}

	public boolean isEmpty()
	{
		return (m_rolesList.isEmpty());
	}

	public Role getById(String theKey)
	{
		return m_rolesList.get(theKey);
	}
}
