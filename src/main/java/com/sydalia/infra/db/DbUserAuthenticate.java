/*
 * Holds one user's authentication string in a row keyed by user name, on top of the generic
 * key-string database object. The overrides supply the id column and the query file, and say how
 * the single value is read from and written to a row. The static helpers add or delete a user's
 * row in one call.
 */
package com.sydalia.infra.db;

import com.sydalia.infra.parameters.Parameters;
import com.sydalia.infra.update.core.version.UpdateVersion;
import com.sydalia.shared.exception.PssInternalException;

import java.util.HashMap;

/**
 * The authentication token of a thin-client user, keyed by the user name.
 */
public class DbUserAuthenticate extends DatabaseObjectKeyString {
	private static final String QUERIES_FILE = "in_db_user_authenticate.xml";

	public static final String ID = "UA_USER_NAME";
	private static final String AUTHENTICATION = "UA_AUTHENTICATION";

	private String m_authentication;

	public DbUserAuthenticate(String userName, boolean addMode) {
		super(userName, addMode);
	}

	public DbUserAuthenticate(HashMap<String, String> row, String prefix) throws PssInternalException {
		super(row, prefix);
	}

	@Override
	protected String getIdField() {
		return ID;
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
	protected void fillObjectProperties(Parameters properties, boolean isForDb) throws PssInternalException {
		properties.setParameter(AUTHENTICATION, m_authentication);
	}

	@Override
	protected boolean loadObject(HashMap<String, String> dbResult, UpdateVersion fromVersion) throws PssInternalException {
		// A row without the column leaves the field null. The method returns true whatever the row
		// or fromVersion.
		m_authentication = dbResult.get(AUTHENTICATION);
		return true;
	}

	public String getAuthentication() throws PssInternalException {
		load();
		return m_authentication;
	}

	public void setAuthentication(String authentication) throws PssInternalException {
		load();
		m_authentication = authentication;
	}

	public static void add(String userName, String authentication) throws PssInternalException {
		// The object is created in add mode and given its value before add is called.
		DbUserAuthenticate userAuthenticate = new DbUserAuthenticate(userName, true);
		userAuthenticate.setAuthentication(authentication);
		userAuthenticate.add();
	}

	public static void delete(String userName) throws PssInternalException {
		new DbUserAuthenticate(userName, false).delete(false);
	}
}
