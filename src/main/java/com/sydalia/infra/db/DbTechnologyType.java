/*
 * Read-only mapping of one technology type row, keyed by its code, holding a name and an integer
 * order through the queries in in_db_technology_type.xml; isUpdatable returns false and no setters
 * exist, so both values come only from loadObject.
 */
package com.sydalia.infra.db;

import com.sydalia.infra.parameters.Parameters;
import com.sydalia.infra.update.core.version.UpdateVersion;
import com.sydalia.shared.exception.PssInternalException;

import java.util.HashMap;

public class DbTechnologyType extends DatabaseObjectKeyString {
	
	private static final String QUERIES_FILE = "in_db_technology_type.xml";
	
	// database fields
	private static final String ID = "TECHNOLOGY_TYPE_ID";
	private static final String NAME = "TECHNOLOGY_TYPE_NAME";
	private static final String ORDER = "TECHNOLOGY_TYPE_ORDER";
	
	// fields
	private String m_name;
	private int m_order;
	
	public DbTechnologyType(String code, boolean addMode) {
		
		super(code, addMode);
	}
	
	public DbTechnologyType(HashMap<String, String> row) throws PssInternalException {
		
		super(row, "");
	}

	@Override
	protected String getQueriesFile() {
		
		return QUERIES_FILE;
	}

	@Override
	protected String getIdField() {

		return ID;
	}

	@Override
	protected boolean isUpdatable() {

		return false;
	}

	@Override
	protected void fillObjectProperties(Parameters properties, boolean isForDb) throws PssInternalException {

		properties.setParameter(NAME, m_name);
		// The order goes out as an int, not as a string.
		properties.setParameter(ORDER, m_order);
	}

	@Override
	protected boolean loadObject(HashMap<String, String> dbResult, UpdateVersion updateVersion) throws PssInternalException {
		
		m_name = dbResult.get(NAME);
		// Integer.parseInt throws NumberFormatException when the column is missing or not a whole
		// number, for example null or "2.5"; "3" gives 3.
		m_order = Integer.parseInt(dbResult.get(ORDER));
		
		return true;
	}
	
	/**
	 * Same lookup pattern as DbTechnology.loadByCode, with the plain code string as the key.
	 */
	public static DbTechnologyType loadByCode(String code, boolean mandatory) throws PssInternalException {
		
		DbTechnologyType technologyType = new DbTechnologyType(code, false);
		
		return (DbTechnologyType)technologyType.loadObjectFromDb(mandatory);
	}

	public String getName() throws PssInternalException {

		load();

		return m_name;
	}
	
	public int getOrder() throws PssInternalException {

		load();

		return m_order;
	}
}
