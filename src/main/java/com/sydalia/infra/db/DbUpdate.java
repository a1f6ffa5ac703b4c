/*
 * Records one update on one server together with a completed flag and create and update times,
 * stored through the queries in in_db_update.xml. The key string is the server id, a dash and the
 * update id, so server 7 and an update id printing as X give "7-X". Because isUniqueKey returns
 * false, row lookups go by the update code and server columns that addFieldsForComplexId supplies.
 * The row constructor and the server-and-update constructor both build the key from the server and
 * update id, while the plain id constructor leaves those two fields null.
 */
package com.sydalia.infra.db;

import com.sydalia.infra.parameters.Parameters;
import com.sydalia.infra.update.core.UpdateId;
import com.sydalia.infra.update.core.version.UpdateVersion;
import com.sydalia.shared.exception.PssInternalException;
import com.sydalia.shared.util.dbms.DbField;

import java.util.HashMap;

public class DbUpdate extends DatabaseObjectKeyString {
	
	private static final String QUERIES_FILE = "in_db_update.xml";
	
	// database fields
	public static final String UPDATE_CODE = "UPDATE_CODE";
	/**
	 * DbUpdates uses these public names as its query parameters.
	 */
	public static final String SERVER = "UPDATE_SERVER";
	public static final String COMPLETED = "UPDATE_COMPLETED";
	private static final String CREATE_TIME = "UPDATE_CREATE_TIME";
	private static final String UPDATE_TIME = "UPDATE_UPDATE_TIME";
	
	// fields
	private	UpdateId m_updateId;
	private DbServer m_server;
	private boolean m_completed;
	
	// database fields
	private long m_createTime; // read only
	private long m_updateTime; // read only
	
	/**
	 * Only the key is set; m_server and m_updateId stay null until loadObject or setServer sets
	 * them.
	 */
	public DbUpdate(String id, boolean addMode) {
		super(id, addMode);
	}
	
	public DbUpdate(HashMap<String, String> row, String prefix) throws PssInternalException {
		
		super(row, prefix);
		
		// m_server and m_updateId must be set when super returns, since the key is built from
		// them; loadObject is the only method here that sets them from a row.
		setKey(m_server.getId() + "-" + m_updateId);
	}
	
	public DbUpdate(DbServer dbServer, UpdateId updateId, boolean addMode) throws PssInternalException {
		
		// The key is built from the arguments before the fields are assigned.
		super(dbServer.getId() + "-" + updateId, addMode);
		
		m_server = dbServer;
		m_updateId = updateId;
	}
	
	@Override
	protected String getQueriesFile() {
		return QUERIES_FILE;
	}
	
	@Override
	protected boolean isUpdatable() {
		
		return true;
	}
	
	/**
	 * The key is not unique, so queries find the row by the server and the update id.
	 */
	@Override
	protected void addFieldsForComplexId(Parameters queryParameters) throws PssInternalException {
		
		queryParameters.setParameter(UPDATE_CODE, m_updateId.toString());
		queryParameters.setParameter(SERVER, m_server.getId());
	}
	
	@Override
	protected void fillObjectProperties(Parameters properties, boolean isForDb) throws PssInternalException {
		
		properties.setParameter(UPDATE_CODE, m_updateId.toString());
		properties.setParameter(SERVER, m_server.getId());
		properties.setParameter(COMPLETED, DbField.toIndication(m_completed));
		// The two times are read only here but are still written, because addIncludingTimes
		// takes them from this method.
		properties.setParameter(CREATE_TIME, DbField.toTime(m_createTime, false));
		properties.setParameter(UPDATE_TIME, DbField.toTime(m_updateTime, false));
	}
	
	@Override
	protected boolean loadObject(HashMap<String, String> dbResult, UpdateVersion updateVersion) throws PssInternalException {
		
		m_updateId = new UpdateId(dbResult.get(UPDATE_CODE));
		String server = dbResult.get(SERVER);
		// The server column holds an integer id; a missing or non-numeric value throws
		// NumberFormatException. Only the id is known here, as a non-add-mode DbServer.
		m_server = new DbServer(Integer.parseInt(server), false);
		m_completed = new DbField(dbResult.get(COMPLETED)).getIndication();
		m_createTime = new DbField(dbResult.get(CREATE_TIME)).getTime();
		m_updateTime = new DbField(dbResult.get(UPDATE_TIME)).getTime();
			
		return true;
	}
		
	public UpdateId getUpdateId() throws PssInternalException {
		
		load();
		
		return m_updateId;
	}
	
	public void setCompleted(boolean completed) throws PssInternalException {

		load();

		m_completed = completed;
	}
	
	public boolean getCompleted() throws PssInternalException {

		load();

		return m_completed;
	}
	
	public DbServer getServer() throws PssInternalException {

		load();

		return m_server;
	}
	
	public long getUpdateTime() throws PssInternalException {

		load();

		return m_updateTime;
	}
	
	/**
	 * Only the field changes; the key built by a constructor keeps the old server id, while
	 * addFieldsForComplexId and fillObjectProperties use the new one.
	 */
	public void setServer(DbServer dbServer) throws PssInternalException {

		load();

		m_server = dbServer;
	}

	@Override
	protected boolean isUniqueKey() {
		return false;
	}
	
	public void addIncludingTimes() throws PssInternalException {
		
		// Adds the row through the named AddNewIncludingTimes query.
		super.add("AddNewIncludingTimes");
	}
	
	public static void cleanDeleted() throws PssInternalException {
	
		DatabaseObject.cleanDeleted(QUERIES_FILE);
	}
	
	/**
	 * Looks the row up by server and update id, through the composite key and the complex-id
	 * fields.
	 */
	public static DbUpdate load(UpdateId updateId, DbServer dbServer, boolean mandatory) throws PssInternalException {
		
		DbUpdate dbUpdate = new DbUpdate(dbServer, updateId, false);
		
		return (DbUpdate)dbUpdate.loadObjectFromDb(mandatory);
	}
	
	// debug
	
	@Override
	public String getNiceDescription() throws PssInternalException {
		
		// Reads the fields directly, without load(), and needs m_server to be non-null.
		return super.getNiceDescription() + " update id (" + m_updateId + ") server (" + m_server.getId() + ":" + m_server.getName() + ") completed (" + m_completed + ")";
	}	
}
