/*
 * Maps one row of the application tier template table to an object that is read but never updated,
 * since isUpdatable returns false. loadObject turns a row into fields, fillObjectProperties turns
 * the fields back into query parameters, and each getter calls load() before returning its field.
 * A null technology is stored as a DB null and read back as null, which is how the database tier
 * template is told apart from the others. Objects come either from the row constructor, as
 * DbApplicationApptiers builds them, or by id through loadById.
 */
package com.sydalia.infra.db;

import com.sydalia.infra.parameters.Parameters;
import com.sydalia.infra.setup.core.product.RegisteredProducts;
import com.sydalia.infra.setup.core.types.TechnologyCode;
import com.sydalia.infra.update.core.version.UpdateVersion;
import com.sydalia.shared.exception.PssInternalException;
import com.sydalia.shared.util.dbms.DbField;

import java.util.HashMap;

/**
 * A template tier of an application type: the tiers, with their drawing location, that an
 * environment of that type starts with. A template with no technology stands for the database
 * tier, whose technology is chosen when the environment is created.
 */
public class DbApplicationApptier extends DatabaseObjectKeyInteger {
	private final static String QUERIES_FILE = "in_db_application_apptier.xml";

	public final static String ID = "AA_ID";
	public final static String APPLICATION_TYPE = "AA_AT_ID";
	private final static String NAME = "AA_NAME";
	private final static String TECHNOLOGY_CODE = "AA_TECHNOLOGY_CODE";
	private final static String ORDER = "AA_ORDER";
	private final static String LOCATION_X = "AA_LOCATION_X";
	private final static String LOCATION_Y = "AA_LOCATION_Y";

	private DbApplicationType m_applicationType;
	private String m_name;
	private TechnologyCode m_technologyCode;
	private int m_order;
	private int m_locationX;
	private int m_locationY;

	public DbApplicationApptier(HashMap<String, String> row, String prefix) throws PssInternalException {
		super(row, prefix);
	}

	public DbApplicationApptier(int id, boolean addMode) {
		super(id, addMode);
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
		return false;
	}

	@Override
	protected void fillObjectProperties(Parameters properties, boolean isForDb) throws PssInternalException {
		properties.setParameter(APPLICATION_TYPE, m_applicationType.getId());
		properties.setParameter(NAME, m_name);
		// wrapNullable lets the database tier template, whose technology is null, be written as a
		// DB null; loadObject turns that back into null.
		properties.setParameter(TECHNOLOGY_CODE, DbField.wrapNullable(m_technologyCode));
		properties.setParameter(ORDER, m_order);
		properties.setParameter(LOCATION_X, m_locationX);
		properties.setParameter(LOCATION_Y, m_locationY);
	}

	@Override
	protected boolean loadObject(HashMap<String, String> dbResult, UpdateVersion fromVersion) throws PssInternalException {
		// Only the type's id is taken from the row, and the type is built with addMode false.
		// parseInt throws if the column is null or not numeric.
		m_applicationType = new DbApplicationType(Integer.parseInt(dbResult.get(APPLICATION_TYPE)), false);
		m_name = dbResult.get(NAME);
		String technology = dbResult.get(TECHNOLOGY_CODE);
		if (new DbField(technology).isDbNull()) {
			m_technologyCode = null;
		}
		else {
			// A stored code string is mapped back to a TechnologyCode through RegisteredProducts.
			m_technologyCode = RegisteredProducts.getInstance().produceTechnologyDynamic(technology);
		}
		// Order and drawing coordinates go through DbField.getInteger rather than parseInt.
		m_order = new DbField(dbResult.get(ORDER)).getInteger();
		m_locationX = new DbField(dbResult.get(LOCATION_X)).getInteger();
		m_locationY = new DbField(dbResult.get(LOCATION_Y)).getInteger();
		return true;
	}

	public DbApplicationType getApplicationType() throws PssInternalException {
		load();
		return m_applicationType;
	}

	public String getName() throws PssInternalException {
		load();
		return m_name;
	}

	/**
	 * @return null for the database tier template
	 */
	public TechnologyCode getTechnologyCode() throws PssInternalException {
		load();
		return m_technologyCode;
	}

	public int getOrder() throws PssInternalException {
		load();
		return m_order;
	}

	public int getLocationX() throws PssInternalException {
		load();
		return m_locationX;
	}

	public int getLocationY() throws PssInternalException {
		load();
		return m_locationY;
	}

	public static DbApplicationApptier loadById(int id, boolean mandatory) throws PssInternalException {
		// The object is built for the id with addMode false, and loadObjectFromDb decides, with
		// mandatory, what comes back; the cast holds because the object is a DbApplicationApptier.
		DbApplicationApptier dbApplicationApptier = new DbApplicationApptier(id, false);
		return (DbApplicationApptier) dbApplicationApptier.loadObjectFromDb(mandatory);
	}
}
