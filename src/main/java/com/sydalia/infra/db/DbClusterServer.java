/*
 * Models membership of one server in one cluster as a DB object with a string key. The server and
 * cluster are the key and all the stored data. fillObjectProperties writes both ids, which also
 * locate the row, and loadObject recreates both objects from the stored ids. getCluster and
 * getServer call load first.
 */
package com.sydalia.infra.db;

import com.sydalia.infra.parameters.Parameters;
import com.sydalia.infra.update.core.version.UpdateVersion;
import com.sydalia.shared.exception.PssInternalException;

import java.util.HashMap;

/**
 * A relation between a cluster and a server.
 * 
 */
public class DbClusterServer extends DatabaseObjectKeyString
{
	private static final String QUERIES_FILE = "in_db_cluster_server.xml";
	
	public static final String CLUSTER = "CLUSTER";
	public static final String SERVER = "SERVER";
	
	private DbServer m_server;
	private DbCluster m_cluster;

	/**
	 * Built this way, server and cluster remain null until loadObject fills them.
	 */
	public DbClusterServer(String id, boolean addMode)
	{
		super(id, addMode);
	}

	/**
	 * A server that belongs to a cluster
	 * @param server
	 * @param cluster
	 * @param addMode
	 */
	public DbClusterServer(DbServer server,
			DbCluster cluster, boolean addMode)
	{
		// The key is the server id, a dash, then the cluster id: server 3 in cluster 5 gives
		// "3-5".
		super(server.getId() + "-" + cluster.getId(), addMode);
		m_server = server;
		m_cluster = cluster;
	}

	@Override
	protected void addFieldsForComplexId(Parameters queryParameters) throws PssInternalException
	{
		fillObjectProperties(queryParameters,true);
	}

	@Override
	protected void fillObjectProperties(Parameters properties,boolean isForDb) throws PssInternalException
	{
		properties.setParameter(SERVER, m_server.getId());
 		properties.setParameter(CLUSTER, m_cluster.getId());
	}

	@Override
	protected String getQueriesFile()
	{
		return QUERIES_FILE;
	}

	@Override
	protected boolean isUpdatable()
	{
		return true;
	}

	@Override
	protected boolean loadObject(HashMap<String, String> dbResult, UpdateVersion fromVersion) throws PssInternalException
	{
		// parseInt throws NumberFormatException on a missing or non-numeric id; both objects are
		// built from the id alone with addMode false.
		String clusterId = dbResult.get(CLUSTER);
		m_cluster = new DbCluster(Integer.parseInt(clusterId),false);
		
		String serverId = dbResult.get(SERVER);
		m_server = new DbServer(Integer.parseInt(serverId),false);
		
		return true;
	}

	public DbCluster getCluster() throws PssInternalException
	{
		load();
		return m_cluster;
	}

	public DbServer getServer() throws PssInternalException
	{
		load();
		return m_server;
	}

	public static DbClusterServer load(DbServer server, DbCluster cluster, boolean mandatory) throws PssInternalException
	{
		DbClusterServer dbClusterServer = new DbClusterServer(server, cluster, false);
		// Callers get the cast result of loadObjectFromDb, not this lookup instance.
		return (DbClusterServer) dbClusterServer.loadObjectFromDb(mandatory);
	}
	
	/**
	 * Remove the DbClusterServer from db if it was marked to deletion.
	 * 
	 * @throws PssInternalException
	 */
	public static void cleanDeleted() throws PssInternalException
	{
		DatabaseObject.cleanDeleted(QUERIES_FILE);
	}
	
}
