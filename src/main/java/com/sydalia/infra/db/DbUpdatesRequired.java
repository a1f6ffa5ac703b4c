/*
 * Holds a list of DbUpdateRequired objects fetched by named queries from
 * in_db_updates_required.xml, following the same pattern as DbUpdates: each finder fills
 * Parameters and runs one query, and loadByQuery appends one object per row in query order, giving
 * an empty list when nothing matches. getServers collects the servers of the listed entries.
 */
package com.sydalia.infra.db;

import com.sydalia.infra.parameters.Parameters;
import com.sydalia.infra.update.core.UpdateId;
import com.sydalia.shared.exception.PssInternalException;
import com.sydalia.shared.util.dbms.I3DbQuery;

import java.util.LinkedList;

public class DbUpdatesRequired extends LinkedList<DbUpdateRequired> {

	private static final String QUERIES_FILE = "in_db_updates_required.xml";
	
	private static DbUpdatesRequired loadByQuery(I3DbQuery query) throws PssInternalException {
		
		DbUpdatesRequired updates = new DbUpdatesRequired();
		
		// Each row goes, with an empty prefix, to the DbUpdateRequired row constructor, which keys
		// the object by server id and update id.
		while (query.skipToNextRow())
			updates.add(new DbUpdateRequired(query.getCurrentRowValues(), ""));
			
		return updates;
	}
	
	// search
	
	public static DbUpdatesRequired loadByServer(DbServer dbServer) throws PssInternalException {
		
		Parameters parameters = new Parameters();
		parameters.setParameter(DbUpdateRequired.SERVER, dbServer.getId());
		I3DbQuery query = new I3DbQuery("GetByServer", QUERIES_FILE, parameters);
		
		return loadByQuery(query);
	}

	public static DbUpdatesRequired loadAll() throws PssInternalException {
		
		I3DbQuery query = new I3DbQuery("GetAll", QUERIES_FILE);
		
		return loadByQuery(query);
	}
	
	public static DbUpdatesRequired loadByUpdateId(UpdateId updateId) throws PssInternalException {
		
		Parameters parameters = new Parameters();
		parameters.setParameter(DbUpdateRequired.UPDATE_CODE, updateId.toString());
		I3DbQuery query = new I3DbQuery("GetByUpdate", QUERIES_FILE, parameters);
		
		return loadByQuery(query);
	}
	
	public static DbUpdatesRequired loadByUpdateIdAndProxy(UpdateId updateId, DbProxy dbProxy) throws PssInternalException {
		
		Parameters parameters = new Parameters();
		parameters.setParameter(DbUpdateRequired.UPDATE_CODE, updateId.toString());
		// The proxy id is passed under PROXY_ID, as in
		// DbUpdates.loadByProxyUpdateIdAndCompletedOrderByTime.
		parameters.setParameter("PROXY_ID", dbProxy.getId());
		I3DbQuery query = new I3DbQuery("GetByUpdateAndProxy", QUERIES_FILE, parameters);
		
		return loadByQuery(query);
	}
	
	// data
	
	public DbServers getServers() throws PssInternalException {
		
		DbServers dbServers = new DbServers();
		
		// Collects each entry's server through addIfNotExists, in list order; each getServer()
		// call runs load() on that entry first.
		for (DbUpdateRequired dbUpdateRequired : this)
			dbServers.addIfNotExists(dbUpdateRequired.getServer());
		
		return dbServers;
	}
}
