/*
 * Maps one technology row, keyed by its code string, to an object whose fields loadObject fills
 * from a result map and fillObjectProperties writes back as named parameters for the queries in
 * in_db_technology.xml. Every public getter and setter calls the inherited load() before touching
 * its field. Three boolean flags and the deleted flag are stored as DbField indications, while the
 * I3-based value stays a raw string. Each row also carries a technology type code, which becomes a
 * DbTechnologyType object. The static loadByCode builds a non-add-mode instance from a code and
 * returns what loadObjectFromDb gives back.
 */
package com.sydalia.infra.db;

import com.sydalia.infra.parameters.Parameters;
import com.sydalia.infra.setup.core.product.RegisteredProducts;
import com.sydalia.infra.setup.core.types.TechnologyCode;
import com.sydalia.infra.update.core.version.UpdateVersion;
import com.sydalia.shared.exception.PssInternalException;
import com.sydalia.shared.util.dbms.DbField;

import java.util.HashMap;

public class DbTechnology extends DatabaseObjectKeyString {
	private static final String QUERIES_FILE = "in_db_technology.xml";
	
	// database fields
	public static final String ID = "TECHNOLOGY_ID";
	private static final String NAME = "TECHNOLOGY_NAME";
	private static final String DESCRIPTION = "TECHNOLOGY_DESCRIPTION";
	private static final String TYPE = "TECHNOLOGY_TYPE_CODE";
	private static final String SHOW_TO_USER = "TECHNOLOGY_SHOW_TO_USER";
	private static final String SHOW_IN_TREE = "TECHNOLOGY_SHOW_IN_TREE";
	private static final String I3_BASED = "TECHNOLOGY_I3_BASED";
	private static final String SPR_SUPPORT = "TECHNOLOGY_SPR_SUPPORT";
	private static final String DELETED = "TECHNOLOGY_DELETED";
	
	// fields
	private String m_name;
	private String m_description;
	private DbTechnologyType m_type;
	private boolean m_showToUser;
	private boolean m_showInTree;
	/**
	 * Kept as the raw column string, not turned into a boolean like the other flags.
	 */
	private String m_i3Based;
	private boolean m_sprSupport;
	/**
	 * Read from the row and written back, but no method in this class changes it after loading.
	 */
	private boolean m_deleted;

	/**
	 * The key is the string form of the technology code; no other field is set here, so m_type
	 * stays null until it is loaded or set.
	 */
	public DbTechnology(TechnologyCode technologyCode, boolean addMode) {
		super(technologyCode.getCode(), addMode);
	}
	
	public DbTechnology(String code, boolean addMode) {
		super(code, addMode);
	}
	
	public DbTechnology(HashMap<String, String> row) throws PssInternalException {
		
		super(row, "");
		
		// The same row map is also handed to the DbTechnologyType row constructor, which takes it
		// with an empty prefix too.
		m_type = new DbTechnologyType(row);
	}

	@Override
	protected String getIdField() {
		return ID;
	}
	
	@Override
	protected boolean isUpdatable() {
		// Unlike DbTechnologyType, which returns false, technology rows may be changed through
		// this object.
		return true;
	}
	
	@Override
	protected String getQueriesFile() {
		return QUERIES_FILE;
	}

	@Override
	protected void fillObjectProperties(Parameters properties, boolean isForDb) throws PssInternalException {
		
		properties.setParameter(NAME, m_name);
		properties.setParameter(DESCRIPTION, m_description);
		// m_type must already be set, by loading or by setType, or this line throws
		// NullPointerException.
		properties.setParameter(TYPE, m_type.getCode());
		// Each boolean goes out in the indication form that loadObject reads back with
		// DbField.getIndication, so a save and a reload give the same flag.
		properties.setParameter(SHOW_TO_USER, DbField.toIndication(m_showToUser));
		properties.setParameter(SHOW_IN_TREE, DbField.toIndication(m_showInTree));
		properties.setParameter(I3_BASED, m_i3Based);
		properties.setParameter(SPR_SUPPORT, DbField.toIndication(m_sprSupport));
		properties.setParameter(DELETED, DbField.toIndication(m_deleted));
	}

	@Override
	protected boolean loadObject(HashMap<String, String> dbResult, UpdateVersion fromVersion) throws PssInternalException {
		
		m_name = dbResult.get(NAME);
		m_description = dbResult.get(DESCRIPTION);
		
		String type = dbResult.get(TYPE);
		// Only the type code is taken from this row, as a non-add-mode DbTechnologyType; the
		// type's name and order are not read here.
		m_type = new DbTechnologyType(type, false);
		
		String showToUser = dbResult.get(SHOW_TO_USER);
		m_showToUser = new DbField(showToUser).getIndication();
		String showInTree = dbResult.get(SHOW_IN_TREE);
		m_showInTree = new DbField(showInTree).getIndication();
		m_i3Based = dbResult.get(I3_BASED);
		String sprSupport = dbResult.get(SPR_SUPPORT);
		m_sprSupport = new DbField(sprSupport).getIndication();
		String deleted = dbResult.get(DELETED);
		m_deleted = new DbField(deleted).getIndication();
		// Always returns true; missing columns are not checked here.
		return true;
	}
	
	/**
	 * Works from the key alone, without load(), by asking the RegisteredProducts singleton to
	 * produce the TechnologyCode for it.
	 */
	public TechnologyCode getTechnologyCode() throws PssInternalException {

		return RegisteredProducts.getInstance().produceTechnologyDynamic(getCode());
	}

	public String getName() throws PssInternalException {

		load();

		return m_name;
	}
	
	/**
	 * Setters call load() before assigning, so the new value is set after any loading this call
	 * performs.
	 */
	public void setName(String name) throws PssInternalException {

		load();

		m_name = name;
	}
	
	public String getDescription() throws PssInternalException {

		load();

		return m_description;
	}
	
	public void setDescription(String description) throws PssInternalException {

		load();

		m_description = description;
	}
	
	public DbTechnologyType getType() throws PssInternalException {

		load();

		return m_type;
	}
	
	public void setType(DbTechnologyType technologyType) throws PssInternalException {

		load();

		m_type = technologyType;
	}
	
	public boolean getShowToUser() throws PssInternalException {

		load();

		return m_showToUser;
	}
	
	public boolean getShowInTree() throws PssInternalException {

		load();

		return m_showInTree;
	}
	
	public void setShowToUser(boolean showToUser) throws PssInternalException {

		load();

		m_showToUser = showToUser;
	}
	
	public void setShowInTree(boolean showInTree) throws PssInternalException {

		load();

		m_showInTree = showInTree;
	}
	
	public boolean getSprSupport() throws PssInternalException {

		load();

		return m_sprSupport;
	}
	
	public void setSprSupport(boolean sprSupport) throws PssInternalException {

		load();

		m_sprSupport = sprSupport;
	}
	
	public String getI3Based() throws PssInternalException {

		load();

		return m_i3Based;
	}
	
	public void setI3Based(String i3Based) throws PssInternalException {

		load();

		m_i3Based = i3Based;
	}
	
	public boolean getIsDeleted() throws PssInternalException {

		load();

		return m_deleted;
	}

	/**
	 * Builds a non-add-mode instance keyed by the code and casts what loadObjectFromDb returns
	 * back to DbTechnology; mandatory is passed through unchanged.
	 */
	public static DbTechnology loadByCode(TechnologyCode technologyCode, boolean mandatory) throws PssInternalException {

		DbTechnology technology = new DbTechnology(technologyCode, false);
		
		return (DbTechnology)technology.loadObjectFromDb(mandatory);
	}
	
	/**
	 * Turns the string into a TechnologyCode through the RegisteredProducts singleton, then
	 * delegates to the overload above.
	 */
	public static DbTechnology loadByCode(String technologyCode, boolean mandatory) throws PssInternalException {

		TechnologyCode code = RegisteredProducts.getInstance().produceTechnologyDynamic(technologyCode);
		
		return loadByCode(code, mandatory);
	}
	
	/**
	 * Hands this class's queries file to the shared DatabaseObject.cleanDeleted.
	 */
	public static void cleanDeleted() throws PssInternalException {
	
		DatabaseObject.cleanDeleted(QUERIES_FILE);
	}
}
