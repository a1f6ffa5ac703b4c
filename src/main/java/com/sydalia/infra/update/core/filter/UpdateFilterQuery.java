/*
 * Selects servers from the ID column returned by a query that the subclass supplies. Each row's ID
 * is looked up among the servers from DbServers.loadAll. IDs not found there are skipped, and
 * duplicate IDs are added once. No mandatory servers are returned.
 */
package com.sydalia.infra.update.core.filter;

import com.sydalia.infra.db.DbServer;
import com.sydalia.infra.db.DbServers;
import com.sydalia.infra.parameters.Parameters;
import com.sydalia.shared.util.dbms.I3DbResultSetQuery;
import com.sydalia.shared.exception.PssInternalException;

public abstract class UpdateFilterQuery extends UpdateFilter {
	protected abstract I3DbResultSetQuery getQuery() throws PssInternalException;
	
	@Override
	public DbServers getServersFilter(boolean onlyMandatory) throws PssInternalException {
		DbServers servers = new DbServers();
		if (onlyMandatory)
			return servers;
		
		DbServers allServers = DbServers.loadAll(true, false);
		I3DbResultSetQuery query = getQuery();
		try {
			Parameters row;
			while ((row = query.getNextRow()) != null) {
				int serverId = row.getParameterValueAsInteger("ID", true);
				DbServer dbServer = allServers.getById(serverId, false);
				if (dbServer != null)
					servers.addIfNotExists(dbServer);
			}
		} finally {
			// The query is freed even if reading a row throws.
			query.free();
		}
		
		return servers;
	}
}
