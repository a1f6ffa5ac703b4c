/*
 * Maps one user row with a name and a password, keyed by an integer id held in USER_ID. Instances
 * come from an id, from a query row, or from a name and a password, which takes a fresh id from
 * getNewId and starts in add mode. fillObjectProperties writes both columns and loadObject reads
 * them back into the cached fields. The static loaders find rows by id or by name.
 */
package com.sydalia.infra.db;

import com.sydalia.infra.parameters.Parameters;
import com.sydalia.infra.update.core.version.UpdateVersion;
import com.sydalia.shared.exception.PssInternalException;
import com.sydalia.shared.retriever.RetrieverException;
import com.sydalia.shared.util.dbms.I3DbQuery;

import java.util.HashMap;

/*
 * Infrastructure DB User 
 * 
 * Infrastructure DB MAPPING:
 * ===================
 * IN_DB_USER (in_db_user.xml)
 * 
 * VAR USAGE:
 * =============
 * name - in_db_user.USER_NAME
 * password - in_db_user.USER_PASSWORD
 * 
 * 
 * Can create:
 * ========= 
 * From USER_ID
 * From NAME 
 * From NAME and PASSWORD
 * 
 */

public class DbUser extends DatabaseObjectKeyInteger {

	private static final String QUERIES_FILE = "in_db_user.xml";

	public static final String ID = "USER_ID";
	private static final String NAME = "USER_NAME";
	private static final String PASSWORD = "USER_PASSWORD";

	private String m_name; // user name (cache)
	private String m_password; // user password (cache)

	public DbUser(int key, boolean addMode) {
		super(key, addMode);
	}

	public DbUser(String userName, String password)
			throws PssInternalException {
		// getNewId is evaluated as the constructor argument, so each user built this way gets a
		// new key in add mode.
		super(getNewId(), true);
		m_name = userName;
		m_password = password;
	}

	public DbUser(HashMap<String, String> queryResults)
			throws PssInternalException {
		super(queryResults, "");
	}

	@Override
	protected String getIdField() {
		return ID;
	}

	@Override
	protected void fillObjectProperties(Parameters params, boolean forDb)
			throws PssInternalException {
		params.setParameter(NAME, m_name);
		params.setParameter(PASSWORD, m_password);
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
		m_name = mapping.get(NAME);
		m_password = mapping.get(PASSWORD);
		return true;
	}

	public String getName() throws PssInternalException {
		super.load();
		return m_name;
	}

	public void setName(String name) throws PssInternalException {
		super.load();
		m_name = name;
	}

	public String getPassword() throws PssInternalException {
		super.load();
		return m_password;
	}

	public void setPassword(String password) throws PssInternalException {
		super.load();
		m_password = password;
	}

	public static DbUser loadById(String id, boolean mandatory)
			throws PssInternalException {
		// A non-numeric id string makes parseInt throw NumberFormatException before any query
		// runs.
		return loadById(Integer.parseInt(id), mandatory);
	}

	public static DbUser loadById(int id, boolean mandatory)
			throws PssInternalException {
		DbUser user = new DbUser(id, false);
		return (DbUser) user.loadObjectFromDb(mandatory);
	}

	public static DbUser loadByName(String name, boolean mandatory)
			throws PssInternalException {

		// get user id, if does not exist - return null or throw exception
		Integer id = findIdByName(name);
		if (id == null) {
			if (mandatory) {
				throw new DatabaseException(null, "user '" + name
						+ "' not found in INFRA DB");
			} else {
				return null;
			}
		}

		// The id came from GetIdByName; unlike loadById, no loadObjectFromDb call is made here, so
		// the returned object holds only its key at this point.
		return new DbUser(id, false);
	}

	private static Integer findIdByName(String name)
			throws PssInternalException {

		try {
			// search
			Parameters params = new Parameters();
			params.setParameter(NAME, name);

			I3DbQuery query = new I3DbQuery("GetIdByName", QUERIES_FILE,
					params);
			// Only the first result row is used, and an empty result means the name is unknown and
			// yields null.
			if (!query.skipToNextRow())
				return null;

			String id = query.getCurrentRowColumnValue(ID);
			// A non-numeric USER_ID value throws NumberFormatException, which the
			// RetrieverException handler does not catch.
			return new Integer(id);
		} catch (RetrieverException e) {
			// Retrieval errors are wrapped in a DatabaseException that names the user being
			// searched for.
			throw new DatabaseException(e,
					"error loading user by name '" + name + "'");
		}
	}

	public static void cleanDeleted() throws PssInternalException {
		DatabaseObject.cleanDeleted(QUERIES_FILE);
	}

}
