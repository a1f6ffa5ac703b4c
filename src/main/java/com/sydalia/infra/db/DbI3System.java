package com.sydalia.infra.db;

import com.sydalia.infra.parameters.Parameters;
import com.sydalia.infra.update.core.version.UpdateVersion;
import com.sydalia.shared.exception.PssInternalException;

import java.util.HashMap;

/**
 * <p>
 * This class implements the <code>DbI3System</code> object.
 * </p>
 * 
 */
public class DbI3System extends DatabaseObjectKeyString {

	/**
	 * QUERIES_FILE.
	 */
	private static final String QUERIES_FILE = "in_db_i3_system.xml";

	/**
	 * Name field.
	 */
	private static final String NAME = "NAME";


	/**
	 * Name Value.
	 */
	private String m_name;

	/**
	 * Constructor.
	 * 
	 * @param code
	 *            Code
	 * @param addMode
	 *            Is this an add mode
	 */
	public DbI3System(String code, boolean addMode) {
		super(code, addMode);
	}

	/**
	 * Moves the properties of this object into the supplied parameter collection.
	 * 
	 * @param properties
	 *            Properties
	 * @param isForDb
	 *            Is for the database
	 * @throws PssInternalException
	 *             On Error
	 */
	@Override
	protected void fillObjectProperties(Parameters properties, boolean isForDb) throws PssInternalException {
		// move the property m_name into the param list under NAME.
		properties.setParameter(NAME, m_name);
	}

	@Override
	protected String getQueriesFile() {
		return QUERIES_FILE;
	}

	@Override
	protected boolean isUpdatable() {
		// This object is never updatable through the base class.
		return false;
	}

	@Override
	protected boolean loadObject(HashMap<String, String> dbResult, UpdateVersion fromVersion) throws PssInternalException {
		m_name = dbResult.get(NAME);

		return true;
	}


	/**
	 * Calls load() on every call, so each call reads NAME from the database again before returning
	 * it.
	 */
	public String getDescription() throws PssInternalException {
		// load this object from DB
		load();

		return m_name;
	}

	/**
	 * Always builds the record with code "IN" and addMode false. Nothing is read until
	 * getDescription is called.
	 */
	public static DbI3System loadI3System() {
		return new DbI3System("IN", false);    	
	}
}
