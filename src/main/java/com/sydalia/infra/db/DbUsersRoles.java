package com.sydalia.infra.db;

import com.sydalia.shared.exception.PssInternalException;
import com.sydalia.shared.util.dbms.I3DbQuery;

import java.util.LinkedList;

/*
 * Infrastructure DB User Roles
 *
 * This class represents an ordered list of users roles connection
 * 
 * Infrastructure DB MAPPING:
 * ===================
 * IN_DB_USERS_ROLES (in_db_users_roles.xml)
 * 
 * VAR USAGE:
 * =============
 * m_usersRoles - the list of roles connections
 *
 * Can create:
 * ========= 
 * load all connections 
 * load by role
 * load by user
 */

public class DbUsersRoles {

	private static final String QUERIES_FILE = "in_db_users_roles.xml";

	private LinkedList<DbUserRole> m_usersRoles;

	public DbUsersRoles() {
		m_usersRoles = new LinkedList<DbUserRole>();
	}

	private void add(DbUserRole userRole) {
		m_usersRoles.add(userRole);
	}

	public LinkedList<DbUserRole> getList() {
		return m_usersRoles;
	}

	public static DbUsersRoles loadAll() throws PssInternalException {
		return load(null, null);
	}

	public static DbUsersRoles loadByUser(DbUser user)
			throws PssInternalException {
		return load(user.getId(), true);
	}

	public static DbUsersRoles loadByUser(String user) throws PssInternalException {
		return loadByUser(Integer.parseInt(user));
	}

	public static DbUsersRoles loadByUser(int user) throws PssInternalException {
		return load(user, true);
	}

	public static DbUsersRoles loadByRole(int role) throws PssInternalException {
		return load(role, false);
	}

	public static DbUsersRoles loadByRole(String role) throws PssInternalException {
		return loadByRole(Integer.parseInt(role));
	}

	public static DbUsersRoles loadByRole(DbRole role)
			throws PssInternalException {
		return load(role.getId(), false);
	}

	// param byUser determines if to search by user id or role id (null - load all)
	private static DbUsersRoles load(Integer id, Boolean byUser)
			throws PssInternalException {

		DbUsersRoles dbUsersRoles = new DbUsersRoles();
		I3DbQuery query = new I3DbQuery("GetUsersRolesAll", QUERIES_FILE);

		while (query.skipToNextRow()) {
			DbUserRole dbUserRole = new DbUserRole(query.getCurrentRowValues());

			if (byUser == null) {
				// load all users and roles
				dbUsersRoles.add(dbUserRole);
				continue;
			}

			// load relevant connections only
			if (byUser) {
				if (dbUserRole.getUser().getId() == id) {
					dbUsersRoles.add(dbUserRole);
				}
			}
			if (!byUser) {
				if (dbUserRole.getRole().getId() == id) {
					dbUsersRoles.add(dbUserRole);
				}
			}
		}

		return dbUsersRoles;
	}

}
