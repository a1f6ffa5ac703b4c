/*
 * Contract for storing and reading Instance records through an ADDBContext. It covers saving,
 * lookups by server name and technology, resolving an instance's server, loading connections, and
 * finding or deleting instances by ID. Every method reports failure as ADException.
 */
package com.sydalia.autodiscovery.topology.dao;

import com.sydalia.autodiscovery.client.ADException;
import com.sydalia.autodiscovery.topology.Connection;
import com.sydalia.autodiscovery.topology.Instance;
import com.sydalia.autodiscovery.topology.Server;

import java.util.List;
import java.util.Map;

public interface InstanceDAO extends ADDAO{
	
	/**
	 * The Hibernate implementation sets the given server on each instance before saving it, and
	 * treats a null list as nothing to do.
	 */
	public void saveInstances(ADDBContext context,Server server,List<Instance> instances) throws ADException;

	public void saveInstance(ADDBContext context,Instance instance) throws ADException;
	
	public List<Instance> getSortedInstancesByTechnology(ADDBContext context,String technologyName) throws ADException;
	
	public List<Instance> getInstancesByServerAndTechnology	(ADDBContext context,String serverName,String technology) throws ADException;
	
	public List<Instance> getServerInstances(ADDBContext context, String serverName) throws ADException;

	/**
	 * Fills in the instance's server reference; the Hibernate implementation queries only when
	 * that reference is not yet loaded.
	 */
	public void initServer(ADDBContext context,Instance instance) throws ADException;

	public List<Connection> getInstanceConnections(ADDBContext context, Instance instance) throws ADException;

	/**
	 * Groups every instance's connections under the instance they start from.
	 */
	public Map<Instance,List<Connection>> getInstancesConnections(ADDBContext context) throws ADException;

	public void deleteInstancesByIDs(ADDBContext context, List<Long> instanceIDs) throws ADException;

	public List<Long> getInstancesIdsForServers(ADDBContext context, List<Server> servers) throws ADException;

}
