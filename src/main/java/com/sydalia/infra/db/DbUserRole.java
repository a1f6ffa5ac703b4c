/*
 * Maps the link between one user and one role, keyed as the user id, a dash and the role id, so
 * user 3 with role 5 gives "3-5". Both the id parameters and the object properties consist of the
 * two foreign ids. loadObject rebuilds non-add DbUser and DbRole references from those ids. The
 * static load fetches the user and the role first, then the link row itself.
 */
package com.sydalia.infra.db;

import com.sydalia.infra.parameters.Parameters;
import com.sydalia.infra.update.core.version.UpdateVersion;
import com.sydalia.shared.exception.PssInternalException;

import java.util.HashMap;

/*
 * Infrastructure DB USER ROLES
 *
 * This class represents a connection between a user and a role
 * Allows getting access to the two related objects
 * 
 * Infrastructure DB MAPPING:
 * ===================
 * IN_DB_USER_ROLE (in_db_user_role.xml)
 * 
 * VAR USAGE:
 * =============
 * user - in_db_user_role.USER_ROLE_USER_ID
 * role - in_db_user_role.USER_ROLE_ROLE_ID
 */

public class DbUserRole extends DatabaseObjectKeyString {

	private static final String QUERIES_FILE = "in_db_user_role.xml";

	private static String USER_ID = "USER_ROLE_USER_ID";
	public static String ROLE_ID = "USER_ROLE_ROLE_ID";

	private DbUser m_user;
	private DbRole m_role;

	public DbUserRole(String key, boolean addMode) {
		super(key, addMode);
	}

	public DbUserRole(DbUser user, DbRole role, boolean addMode)
			throws PssInternalException {
		super(user.getId() + "-" + role.getId(), addMode);
		m_user = user;
		m_role = role;
	}

	public DbUserRole(HashMap<String, String> queryResults)
			throws PssInternalException {
		super(queryResults, "");

		// Both objects are built from this same row map, and the key is then rebuilt from their
		// ids.
		m_user = new DbUser(queryResults);
		m_role = new DbRole(queryResults);

		setKey(m_user.getId() + "-" + m_role.getId());
	}

	@Override
	protected void addFieldsForComplexId(Parameters parameters)
			throws PssInternalException {
		// The complex id is exactly the two foreign ids, so this reuses the property filler.
		fillObjectProperties(parameters, true);
	}

	@Override
	protected void fillObjectProperties(Parameters params, boolean forDb)
			throws PssInternalException {
		params.setParameter(USER_ID, m_user.getId());
		params.setParameter(ROLE_ID, m_role.getId());

	}

	@Override
	protected String getQueriesFile() {
		return QUERIES_FILE;
	}

	@Override
	protected boolean isUpdatable() {
		return true;
	}

	@Override
	protected boolean loadObject(HashMap<String, String> mapping,
			UpdateVersion updateVersion) throws PssInternalException {
		String uId = mapping.get(USER_ID);
		// Each id column must be numeric, otherwise parseInt throws NumberFormatException.
		m_user = new DbUser(Integer.parseInt(uId), false);

		String rId = mapping.get(ROLE_ID);
		m_role = new DbRole(Integer.parseInt(rId), false);

		return true;
	}

	public DbUser getUser() throws PssInternalException {
		load();
		return m_user;
	}

	public DbRole getRole() throws PssInternalException {
		load();
		return m_role;
	}

	public static DbUserRole load(int userId, int roleId, boolean mandatory)
			throws PssInternalException {

		// load user and role
		DbUser user = DbUser.loadById(userId, mandatory);
		DbRole role = DbRole.loadById(roleId, mandatory);

		// A missing user or role ends the lookup before the link row is queried.
		if (user == null || role == null) {
			return null;
		}

		DbUserRole userRole = new DbUserRole(user, role, false);
		return (DbUserRole) userRole.loadObjectFromDb(mandatory);

	}

	public static DbUserRole load(String userId, String roleId, boolean mandatory)
			throws PssInternalException {

		// Both strings are parsed before any lookup, so a non-numeric id throws
		// NumberFormatException.
		return load(Integer.parseInt(userId), Integer.parseInt(roleId), mandatory);
	}

	public static void cleanDeleted() throws PssInternalException {
		DatabaseObject.cleanDeleted(QUERIES_FILE);
	}

}
