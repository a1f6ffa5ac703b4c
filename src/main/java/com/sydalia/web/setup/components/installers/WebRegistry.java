/*
 * Builds the registry folder paths for one web instance. The three constructors take the server
 * name, the instance name, a cluster flag and a cluster name from setup parameters, from a
 * database instance or as plain values, and each one then calls init. For a standalone instance,
 * init gives the general path and the instance path the same value. For a cluster, it points the
 * general path at a shared cluster folder and leaves the instance path per server. Both getters
 * can append a settings subfolder.
 */
package com.sydalia.web.setup.components.installers;

import com.sydalia.infra.cluster.core.instances.ClusterType;
import com.sydalia.infra.db.DbCluster;
import com.sydalia.infra.db.DbInstance;
import com.sydalia.infra.setup.core.parameter.SetupParameters;
import com.sydalia.shared.exception.PssInternalException;

public class WebRegistry {
	
	/**
	 * Technology segment placed after "instances" or "clusters" in every path this class builds.
	 */
	public static final String INSTANCES_TECHNOLOGY_REGISTRY = "www";

	/**
	 * Set only by init: the cluster folder, or the same value as m_pathInstance when there is no
	 * cluster.
	 */
	private String m_pathGeneral;
	/**
	 * Always the per-server, per-instance folder, whichever layout init chooses.
	 */
	private String m_pathInstance;
	
	public WebRegistry(SetupParameters parameters) throws PssInternalException
	{
		boolean clusterConfiguration = parameters.getParameterValueAsBoolean("is-cluster", true);

		String serverName = parameters.getParameterValue("collector-server-machine-name", true);
		String instanceName = parameters.getParameterValue("instance-name", true);
		String clusterName = parameters.getParameterValue("cluster-name", true);
		
		init(serverName, instanceName, clusterConfiguration, clusterName);
	}
	
	public WebRegistry(DbInstance dbInstance) throws PssInternalException
	{
		// Only a cluster whose type is REAL makes this a cluster configuration; with no cluster,
		// or any other type, clusterName stays "" and is never used because init takes the
		// instance layout.
		boolean clusterConfiguration = false;
		  
		DbCluster dbCluster = dbInstance.getCluster();
		String clusterName = "";
		if ((dbCluster != null) && (ClusterType.REAL.equals(dbCluster.getType()))) {
			clusterName = dbCluster.getName();
			clusterConfiguration = true;
		}
	
		init(dbInstance.getServer().getName(), dbInstance.getName(), clusterConfiguration, clusterName);
	}
	
	public WebRegistry(String serverName, String instanceName, boolean clusterConfiguration,
			String clusterName)
	{
		init(serverName, instanceName, clusterConfiguration, clusterName);
	}
	
	private void init(String serverName, String instanceName, boolean clusterConfiguration,
			String clusterName)
	{
		// For example, server "s1", instance "i1" and no cluster give
		// "/registry/instances/www/s1/i1/" for both paths.
		boolean isIndependent = !clusterConfiguration;
		if (isIndependent)
			getPathForInstance(serverName, instanceName);
		else
			getPathForCluster(clusterName, serverName, instanceName);
	}
	
	private void getPathForInstance(String serverName, String instanceName)
	{
		m_pathGeneral = "/registry/instances/";
		m_pathGeneral += INSTANCES_TECHNOLOGY_REGISTRY + "/";
		m_pathGeneral += serverName + "/";
		m_pathGeneral += instanceName + "/";
		
		// One folder serves both roles, so getPathGeneral and getPathInstance return the same
		// string here.
		m_pathInstance = m_pathGeneral;
	}

	
	private void getPathForCluster(String clusterName, String serverName, String instanceName)
	{

		// For example, cluster "c1" gives "/registry/clusters/www/c1/", while the instance path is
		// built as in getPathForInstance.
		m_pathGeneral = "/registry/clusters/";
		m_pathGeneral += INSTANCES_TECHNOLOGY_REGISTRY + "/";
		m_pathGeneral += clusterName + "/";

		m_pathInstance = "/registry/instances/";
		m_pathInstance += INSTANCES_TECHNOLOGY_REGISTRY + "/";
		m_pathInstance += serverName + "/";
		m_pathInstance += instanceName + "/";
	}
	
	//getter per types registry folders
	public String getPathGeneral(boolean settings)
	{
		return getPath(settings, m_pathGeneral);
	}
	public String getPathInstance(boolean settings)
	{
		return getPath(settings, m_pathInstance);
	}
	
	private String getPath(boolean settings, String prefix)
	{
		// The prefix already ends in "/", so "settings/" is appended directly; for example,
		// "/registry/instances/www/s1/i1/" becomes "/registry/instances/www/s1/i1/settings/".
		if (settings)
			return prefix + "settings/";
		else
			return prefix;
	}
}
