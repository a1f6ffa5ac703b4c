/*
 * Holds cluster-to-server membership rows as a list. The three public finders each pick a named
 * query from the cluster-servers queries file, filtered by a cluster id, a server id or nothing.
 * All three share loadByQuery, which rebuilds each row as a DbClusterServer over DbCluster and
 * DbServer objects built from ids only. getServers then maps the list to its servers.
 */
package com.sydalia.infra.db;

import com.sydalia.infra.parameters.Parameters;
import com.sydalia.shared.exception.PssInternalException;
import com.sydalia.shared.util.dbms.I3DbQuery;

import java.util.LinkedList;

/*******************************************************************************
 * Wrapper for several DbClusterServer = cluster to server relations 
 * Pure Wrapper
 ******************************************************************************/
public class DbClusterServers extends LinkedList<DbClusterServer>
{
	private static final String QUERIES_FILE = "in_db_cluster_servers.xml";
	
	/**
	 * The duplicate check uses contains, so DbClusterServer equals.
	 */
	public void addIfNotExists(DbClusterServer dbInstanceInstallation)
	{
		if (this.contains(dbInstanceInstallation))
			return;
		add(dbInstanceInstallation);
	}
	
	
	public DbServers getServers() throws PssInternalException
	{
		DbServers dbServers = new DbServers();
		
		for (DbClusterServer dbClusterServer : this)
		{
			// Servers keep the order of the relations, and getServer runs load on each relation
			// before returning its server.
			dbServers.add(dbClusterServer.getServer());
		}
		return dbServers;
	}
	
	private static DbClusterServers loadByQuery(I3DbQuery query) throws PssInternalException
	{
		DbClusterServers dbClusterServers = new DbClusterServers();
		
		while (query.skipToNextRow())
		{
			// These literal column names match DbClusterServer.CLUSTER and DbClusterServer.SERVER.
			int clusterId = query.getCurrentRowColumnValueAsInteger("CLUSTER");
			int serverId = query.getCurrentRowColumnValueAsInteger("SERVER");
			
			DbCluster dbCluster = new DbCluster(clusterId, false);
			DbServer dbServer = new DbServer(serverId, false);
			
			// The server is passed first to match the constructor, giving keys such as "3-5" for
			// server 3 in cluster 5.
			DbClusterServer dbClusterServer = new DbClusterServer(dbServer,dbCluster,false);
			
			dbClusterServers.add(dbClusterServer);
			
		}
		return dbClusterServers;
	}
/**
 * Return all servers of given cluster.
 * 
 * @param dbCluster
 * @return
 * @throws PssInternalException
 */
	public static DbClusterServers loadByCluster(DbCluster dbCluster) throws PssInternalException
	{
		Parameters queryParameters = new Parameters();
		queryParameters.setParameter("CLUSTER", dbCluster.getId());
		I3DbQuery query = new I3DbQuery("GetByClusterId", QUERIES_FILE,queryParameters);
		
		return loadByQuery(query);
	}
	
	/**
	 * Return all clusters of given server.
	 * 
	 * @param dbServer
	 * @return
	 * @throws PssInternalException
	 */
	public static DbClusterServers loadByServer(DbServer dbServer) throws PssInternalException
	{
		Parameters queryParameters = new Parameters();
		queryParameters.setParameter("SERVER", dbServer.getId());
		I3DbQuery query = new I3DbQuery("GetByServerId", QUERIES_FILE,queryParameters);
		
		return loadByQuery(query);
	}
	
/**
	 * Return all cluster to server relations.
	 * 
	 * @return
	 * @throws PssInternalException
	 */
	public static DbClusterServers loadAll() throws PssInternalException
	{
		Parameters queryParameters = new Parameters();
		// An empty Parameters is passed because this query filters on nothing.
		I3DbQuery query = new I3DbQuery("GetAll", QUERIES_FILE,queryParameters);
		
		return loadByQuery(query);
	}
}
