package com.sydalia.infra.cluster.core;

import com.sydalia.infra.actionitem.core.ActionItems;
import com.sydalia.infra.db.DbClusterServer;
import com.sydalia.infra.db.DbClusterServers;
import com.sydalia.infra.db.DbInstance;
import com.sydalia.infra.db.DbInstances;
import com.sydalia.infra.db.DbServer;
import com.sydalia.infra.db.DbServers;
import com.sydalia.shared.exception.PssInternalException;

/**
 * Data provider for cluster calculation problems, specifically for Action Items.
 * The idea is to have a central point for loading data, thereby avoiding the need to
 * load the same data over and over when doing calculations need it (for example -
 * instances that belong to a cluster).
 * 
 * This class, loads all relevant data right at construction, so better make sure you already
 * have all the data instances required for calculating actionItems.
 */
public class CalculationData {	
	private ActionItems m_pendingItems;
	private DbInstances m_allMonitoredInstances;
	private DbClusterServers m_allClustersServers;
	private DbServers m_allServersWithBa;

	/**
	 * All four sets are loaded once, here. Later lookups filter this snapshot in memory, so
	 * changes made after construction are not seen.
	 */
	public CalculationData() throws PssInternalException{
		
		m_pendingItems = ActionItems.getPendingItems();
		
		m_allMonitoredInstances = DbInstances.loadAllOnAllProxies(false);
		
		m_allClustersServers = DbClusterServers.loadAll();
		
		m_allServersWithBa = DbServers.loadAll(true, false);
	}
	

	public ActionItems getAllPendingActionItems() {
		return m_pendingItems;
	}
	
	/**
	 * Returns all instances (from all servers/technologies) that belong to the given cluster.
	 */
	public DbInstances getClusterInstances(int clusterId) throws PssInternalException {
		// A new collection is returned on every call. It is empty when no instance matches.
		DbInstances res = new DbInstances();
		for(DbInstance instance: m_allMonitoredInstances) {
			// Instances with no cluster are skipped rather than failing.
			if((instance.getCluster() != null) && (instance.getCluster().getId() == clusterId)) {
				res.add(instance);
			}
		}
		
		return res;
	}
	
	public DbClusterServers getClusterServers(int clusterId) throws PssInternalException{
		DbClusterServers res = new DbClusterServers();
		for(DbClusterServer clusterServer : m_allClustersServers) {
			// Every cluster server is expected to have a cluster, since there is no null check
			// here as there is for instances.
			if(clusterServer.getCluster().getId() == clusterId) {
				res.add(clusterServer);
			}
		}
		return res;
	} 
		
	public DbServers getAllProxyServersWithBa(int proxyId) throws PssInternalException {
		DbServers res = new DbServers();
		for(DbServer server : m_allServersWithBa) {
			// Each server is expected to have a proxy. Matching is by proxy id.
			if(server.getProxy().getId() == proxyId) {
				res.add(server);
			}
		}
		return res;
	}
}
