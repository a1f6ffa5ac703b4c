/*
 * Holds a list of DbUpdate objects fetched by named queries from in_db_updates.xml. Each static
 * finder puts its filter values into Parameters, runs one query and hands it to loadByQuery, which
 * appends one DbUpdate per result row in the order the query returns them, so no matching rows
 * gives an empty list. getServers then gathers the servers of the listed updates through
 * DbServers.addIfNotExists.
 */
package com.sydalia.infra.db;

import com.sydalia.infra.parameters.Parameters;
import com.sydalia.infra.update.core.UpdateId;
import com.sydalia.infra.update.core.UpdatesIds;
import com.sydalia.shared.exception.PssInternalException;
import com.sydalia.shared.util.dbms.DbField;
import com.sydalia.shared.util.dbms.I3DbQuery;

import java.util.LinkedList;

public class DbUpdates extends LinkedList<DbUpdate> {

	private static final String QUERIES_FILE = "in_db_updates.xml";
	
	/**
	 * Passes each row map, with an empty prefix, to the DbUpdate row constructor, which keys the
	 * object by its server id and update id.
	 */
	private static DbUpdates loadByQuery(I3DbQuery query) throws PssInternalException {
		
		DbUpdates updates = new DbUpdates();
		
		while (query.skipToNextRow())
			updates.add(new DbUpdate(query.getCurrentRowValues(), ""));
			
		return updates;
	}
	
	// search
	
	public static DbUpdates loadByServerSortedByTimeStartingFromNewest(DbServer dbServer) throws PssInternalException {
		
		Parameters parameters = new Parameters();
		// Filters on the server id only, under the same SERVER column name DbUpdate uses.
		parameters.setParameter(DbUpdate.SERVER, dbServer.getId());
		I3DbQuery query = new I3DbQuery("GetByServerSortedByTime", QUERIES_FILE, parameters);
		
		return loadByQuery(query);
	}
	
	public static DbUpdates loadAll() throws PssInternalException {
		
		I3DbQuery query = new I3DbQuery("GetAll", QUERIES_FILE);
		
		return loadByQuery(query);
	}
	
	public static DbUpdates loadByUpdateId(UpdateId updateId) throws PssInternalException {
		
		Parameters parameters = new Parameters();
		parameters.setParameter(DbUpdate.UPDATE_CODE, updateId.toString());
		I3DbQuery query = new I3DbQuery("GetByUpdate", QUERIES_FILE, parameters);
		
		return loadByQuery(query);
	}
	
	public static DbUpdates loadByUpdateIdAndCompletedOrderByTime(UpdateId updateId, boolean completed) throws PssInternalException {
		
		Parameters parameters = new Parameters();
		parameters.setParameter(DbUpdate.UPDATE_CODE, updateId.toString());
		// The completed flag goes in the same indication form DbUpdate writes.
		parameters.setParameter(DbUpdate.COMPLETED, DbField.toIndication(completed));
		I3DbQuery query = new I3DbQuery("GetByUpdateAndCompletedOrderByTime", QUERIES_FILE, parameters);
		
		return loadByQuery(query);
	}
	
	public static DbUpdates loadByProxyUpdateIdAndCompletedOrderByTime(DbProxy dbProxy, UpdateId updateId, boolean completed) throws PssInternalException {
		
		Parameters parameters = new Parameters();
		// The proxy id is passed as PROXY_ID here but as SERVER_PROXY in
		// loadByUpdateIdCompletedAndProxy.
		parameters.setParameter("PROXY_ID", dbProxy.getId());
		parameters.setParameter(DbUpdate.UPDATE_CODE, updateId.toString());
		parameters.setParameter(DbUpdate.COMPLETED, DbField.toIndication(completed));
		I3DbQuery query = new I3DbQuery("GetByProxyUpdateAndCompletedOrderByTime", QUERIES_FILE, parameters);
		
		return loadByQuery(query);
	}
		
	public static DbUpdates loadByUpdateIdCompletedAndProxy(UpdateId updateId, boolean completed, DbProxy dbProxy) throws PssInternalException {
		
		Parameters parameters = new Parameters();
		parameters.setParameter(DbUpdate.UPDATE_CODE, updateId.toString());
		parameters.setParameter(DbUpdate.COMPLETED, DbField.toIndication(completed));
		parameters.setParameter("SERVER_PROXY", dbProxy.getId());
		
		I3DbQuery query = new I3DbQuery("GetByUpdateCompletedAndProxy", QUERIES_FILE, parameters);
		
		return loadByQuery(query);
	}
	
	public static DbUpdates loadByUpdatesIdsSortedByTimeStartingFromNewest(UpdatesIds updatesIds) throws PssInternalException {
		
		Parameters parameters = new Parameters();
		// All ids go in one parameter, updates-ids, built by getListForInSql, rather than one
		// parameter per id.
		parameters.setParameter("updates-ids", updatesIds.getListForInSql());
		I3DbQuery query = new I3DbQuery("GetByUpdatesIdsSortedByTime", QUERIES_FILE, parameters);
		
		return loadByQuery(query);
	}
	
	// data
	
	public DbServers getServers() throws PssInternalException {
		
		DbServers dbServers = new DbServers();
		
		// Collects each update's server through addIfNotExists, in list order; each getServer()
		// call runs load() on that update first.
		for (DbUpdate dbUpdate : this)
			dbServers.addIfNotExists(dbUpdate.getServer());
		
		return dbServers;
	}
}
