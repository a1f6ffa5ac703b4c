/*
 * Marks an update as required on a server, keyed like DbUpdate by the server id, a dash and the
 * update id, and stored through in_db_update_required.xml. It has only the update code and server
 * columns, so addFieldsForComplexId reuses fillObjectProperties to put both into the lookup
 * parameters, and isUniqueKey returns false. The constructors build the key the same way
 * DbUpdate's do.
 */
package com.sydalia.infra.db;

import com.sydalia.infra.parameters.Parameters;
import com.sydalia.infra.update.core.UpdateId;
import com.sydalia.infra.update.core.version.UpdateVersion;
import com.sydalia.shared.exception.PssInternalException;

import java.util.HashMap;

public class DbUpdateRequired extends DatabaseObjectKeyString {
	
	private static final String QUERIES_FILE = "in_db_update_required.xml";
	
	// database fields
	public static final String UPDATE_CODE = "UPDATE_CODE";
	/**
	 * DbUpdatesRequired uses these public names as its query parameters.
	 */
	public static final String SERVER = "UPDATE_SERVER";
	
	// fields
	private	UpdateId m_updateId;
	private DbServer m_server;

	/**
	 * Only the key is set; m_server and m_updateId stay null until loadObject or setServer sets
	 * them.
	 */
	public DbUpdateRequired(String id, boolean addMode) {
		super(id, addMode);
	}
	
	public DbUpdateRequired(HashMap<String, String> row, String prefix) throws PssInternalException {
		
		super(row, prefix);
		
		// m_server and m_updateId must be set when super returns, since the key is built from
		// them; loadObject is the only method here that sets them from a row.
		setKey(m_server.getId() + "-" + m_updateId);
	}
	
	public DbUpdateRequired(DbServer dbServer, UpdateId updateId, boolean addMode) throws PssInternalException {
		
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
	
	@Override
	protected void addFieldsForComplexId(Parameters queryParameters) throws PssInternalException {
		
		// fillObjectProperties writes exactly the two columns that identify a row, so the lookup
		// parameters equal the stored properties; any column added there would join the lookups
		// too.
		fillObjectProperties(queryParameters, true);
	}
	
	@Override
	protected void fillObjectProperties(Parameters properties, boolean isForDb) throws PssInternalException {
		
		properties.setParameter(UPDATE_CODE, m_updateId.toString());
		properties.setParameter(SERVER, m_server.getId());
	}
	
	@Override
	protected boolean loadObject(HashMap<String, String> dbResult, UpdateVersion updateVersion) throws PssInternalException {
		
		m_updateId = new UpdateId(dbResult.get(UPDATE_CODE));
		String server = dbResult.get(SERVER);
		// A missing or non-numeric server column throws NumberFormatException.
		m_server = new DbServer(Integer.parseInt(server), false);
			
		return true;
	}
		
	public UpdateId getUpdateId() throws PssInternalException {
		
		load();
		
		return m_updateId;
	}
	
	public DbServer getServer() throws PssInternalException {

		load();

		return m_server;
	}
	
	public void setServer(DbServer dbServer) throws PssInternalException {

		load();

		// Only the field changes; the key built by a constructor keeps the old server id.
		m_server = dbServer;
	}

	@Override
	protected boolean isUniqueKey() {
		return false;
	}
	
	public static void cleanDeleted() throws PssInternalException {
	
		DatabaseObject.cleanDeleted(QUERIES_FILE);
	}
	
	/**
	 * Non-add-mode instance keyed by server and update, loaded through loadObjectFromDb; mandatory
	 * passes through unchanged.
	 */
	public static DbUpdateRequired load(UpdateId updateId, DbServer dbServer, boolean mandatory) throws PssInternalException {
		
		DbUpdateRequired dbUpdateRequired = new DbUpdateRequired(dbServer, updateId, false);

		return (DbUpdateRequired)dbUpdateRequired.loadObjectFromDb(mandatory);
	}
	
	// debug
	
	@Override
	public String getNiceDescription() throws PssInternalException {
		
		// Reads the fields directly, without load(), and needs m_server to be non-null.
		return super.getNiceDescription() + " update id (" + m_updateId + ") server (" + m_server.getId() + ":" + m_server.getName() + ")";
	}	
}
