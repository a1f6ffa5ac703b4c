/*
 * Records in memory which cluster and server pairs have an installation in progress, in a
 * process-wide synchronized set keyed by their two database ids. updateStart adds a pair and
 * updateComplete removes it, so isRunning is true between a start and its completion. Nothing is
 * persisted across restarts.
 */
package com.sydalia.infra.cluster.core.install;

import com.sydalia.infra.db.DbCluster;
import com.sydalia.infra.db.DbServer;
import com.sydalia.shared.exception.PssInternalException;

import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;

public class ClustersInstallations
	{
	private static volatile Collection<String> m_installations=Collections.synchronizedCollection(new HashSet<String>());
	
	public static void updateStart(DbCluster cluster,DbServer server) throws PssInternalException 
		{
		String key=getKey(cluster,server);
		m_installations.add(key);
		}
	
	public static void updateComplete(DbCluster cluster,DbServer server) throws PssInternalException
		{
		String key=getKey(cluster,server);
		m_installations.remove(key);
		}
	
	public static boolean isRunning(DbCluster cluster,DbServer server) throws PssInternalException
		{
		String key=getKey(cluster,server);
		if (m_installations.contains(key))
			{
			return true;
			}
		return false;
		}

	private static String getKey(DbCluster cluster,DbServer server) throws PssInternalException
		{
		// Example: cluster id 12 and server id 3 give the key "12 3"; the space keeps that key
		// apart from cluster 1 and server 23.
		return cluster.getId()+" "+server.getId();
		}
	}
