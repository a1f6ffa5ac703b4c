/*
 * Loads server records through named database queries into a list, then filters, looks up and
 * formats that list. Each of the three loaders picks one of two query names from the same query
 * file, depending on whether only servers with BA are wanted. Each loader also sets a monitored
 * indication, and all three hand the query to one shared routine that turns every result row into
 * a server. The filters and getProxies build new collections and leave this list as it is, while
 * the add methods skip servers that are already present by equals.
 */
package com.sydalia.infra.db;

import com.sydalia.infra.parameters.Parameters;
import com.sydalia.shared.exception.PssInternalException;
import com.sydalia.shared.util.dbms.DbField;
import com.sydalia.shared.util.dbms.I3DbQuery;

import java.util.LinkedList;

public class DbServers extends LinkedList<DbServer> {

    private static final String QUERIES_FILE    = "in_db_servers.xml";

    public static DbServers loadAll(boolean onlyWithBa, boolean includeUnmonitored) throws PssInternalException {
        String queryName;
        if (onlyWithBa) {
            queryName = "GetAllServersWithBa";      
        }
        else {
            queryName = "GetAllServers";      
        }
        Parameters parameters   = new Parameters();
        // The indication is the negation of includeUnmonitored: true for includeUnmonitored sets
        // the indication for false, and false sets it for true.
        parameters.setParameter(DbServer.MONITORED, DbField.toIndication(!includeUnmonitored));
        I3DbQuery query         = new I3DbQuery(queryName, QUERIES_FILE, parameters);
        return loadByQuery(query);
    }
    
	public static DbServers loadByProxy(DbProxy dbProxy, boolean onlyWithBa, boolean includeUnmonitored) throws PssInternalException {
		String queryName;
		if (onlyWithBa) {
			queryName = "GetServersByProxyWithBa";		
		}
		else {
			queryName = "GetServersByProxy";		
		}
		Parameters parameters 	= new Parameters();
		// dbProxy must not be null, since its id is read here.
		parameters.setParameter(DbServer.PROXY, dbProxy.getId());
        parameters.setParameter(DbServer.MONITORED, DbField.toIndication(!includeUnmonitored));
		I3DbQuery query 		= new I3DbQuery(queryName, QUERIES_FILE, parameters);
		return loadByQuery(query);
	}

	public static DbServers loadByName(String name, boolean onlyWithBa, boolean includeUnmonitored) throws PssInternalException {
		String queryName;
		if (onlyWithBa) {
			queryName = "GetServersByNameWithBa";		
		}
		else {
			queryName = "GetServersByName";		
		}
		Parameters parameters = new Parameters();
		parameters.setParameter(DbServer.NAME, name);
        parameters.setParameter(DbServer.MONITORED, DbField.toIndication(!includeUnmonitored));
		I3DbQuery query = new I3DbQuery(queryName, QUERIES_FILE, parameters);
		return loadByQuery(query);
	}
	
	/**
	 * Rows are added in the order the query returns them, and an empty result gives an empty list,
	 * never null.
	 */
	private static DbServers loadByQuery(I3DbQuery query) throws PssInternalException {
	    DbServers servers = new DbServers();
        while (query.skipToNextRow()) {
            DbServer server = new DbServer(query.getCurrentRowValues(), "");
            servers.add(server);
        }
        return servers;
	}
	
	/**
	 * Adds all of given servers to our list if not already exists
	 * 
	 * @param dbServers
	 */
	public void addIfNotExist(DbServers dbServers) {
		// Each server is checked against the list as it grows, so duplicates inside dbServers
		// itself are also added only once.
		for (DbServer dbServer : dbServers) {
			addIfNotExists(dbServer);
		}
	}

	/**
	 * Adds the given server to our list if not already exists.
     * 
	 * @param dbServer
	 * @return True if the given was added, false otherwise.
	 */
	public boolean addIfNotExists(DbServer dbServer) {
		// contains scans the whole list using equals, so filling a list through this method costs
		// time quadratic in its length.
		if (contains(dbServer)) {
			return false;
		}
		add(dbServer);
		return true;
	}
	
	public DbServers filterBySsl(boolean ssl) throws PssInternalException {
	    DbServers filtered = new DbServers();
	    for (DbServer dbServer : this) {
	        // Servers whose flag differs are dropped from the copy only; this list keeps them all.
	        if (dbServer.getSsl() == ssl) {
	            filtered.add(dbServer);
	        }
	    }
	    return filtered;
	}

	public DbServers filterByConsumer(boolean consumer) throws PssInternalException {
	    DbServers filtered = new DbServers();
	    for (DbServer dbServer : this) {
	        if (dbServer.getConsumer() == consumer) {
	            filtered.add(dbServer);
	        }
	    }
	    return filtered;
	}

	public DbServers filterByProxy(DbProxy dbProxy) throws PssInternalException {
	    DbServers filtered = new DbServers();
	    for (DbServer dbServer : this) {
	        // Matching uses the proxy's equals, not identity, so each server's proxy is the
	        // receiver of the call.
	        if (dbServer.getProxy().equals(dbProxy)) {
	            filtered.add(dbServer);
	        }
	    }
	    return filtered;
	}
	
	/**
	 * Linear scan that returns the first server with this id; if none matches, mandatory decides
	 * between throwing DatabaseException and returning null.
	 */
	public DbServer getById(int serverId, boolean mandatory) throws PssInternalException {
        for (DbServer dbServer : this) {
            if (dbServer.getId() == serverId) {
                return dbServer;
            }
        }
        if (mandatory) {
            throw new DatabaseException(null, "server id " + serverId + " not found");
        }
        return null;
	}
	
	public DbProxies getProxies() throws PssInternalException {
	    DbProxies dbProxies = new DbProxies();
	    for (DbServer dbServer : this) {
	        // Proxies shared by several servers appear once, in the order of the first server that
	        // uses them.
	        dbProxies.addIfNotExists(dbServer.getProxy());
	    }
	    return dbProxies;
	}
	
    public String getNamesList() throws PssInternalException {
        StringBuilder names = new StringBuilder();
        // The flag puts a separator only between names, never before the first, and an empty list
        // yields an empty string.
        boolean first = true;
        for (DbServer dbServer : this) {
            if (first) {
                first = false;
            }
            else {
                names.append(", ");
            }
            names.append(dbServer.getName());
        }
	    return names.toString();
	}
	
    public String getIdsParameter() {
        StringBuilder ids = new StringBuilder();
        // Same joining as the names list, so servers with ids 3 and 7 give "3, 7".
        boolean first = true;
        for (DbServer dbServer : this) {
            if (first) {
                first = false;
            }
            else {
                ids.append(", ");
            }
            ids.append(Integer.toString(dbServer.getId()));
        }
        return ids.toString();
    }
}
