/*
 * Implements InstanceDAO without any database. The save, delete and initServer methods do nothing.
 * Every lookup returns null rather than an empty collection. Unlike I3FPInstanceServerDAOStub,
 * callers must null-check results before iterating them.
 */
package com.sydalia.autodiscovery.topology.dao;

import com.sydalia.autodiscovery.client.ADException;
import com.sydalia.autodiscovery.topology.Connection;
import com.sydalia.autodiscovery.topology.Instance;
import com.sydalia.autodiscovery.topology.Server;

import java.util.List;
import java.util.Map;

public class InstanceDAOStub implements InstanceDAO {

	public void deleteInstancesByIDs(ADDBContext context, List<Long> instanceIDs) throws ADException {
		
	}

	/**
	 * A caller that loops over this result directly will get a NullPointerException.
	 */
	public List<Connection> getInstanceConnections(ADDBContext context, Instance instance) throws ADException {
		return null;
	}

	public List<Instance> getInstancesByServerAndTechnology(ADDBContext context, String serverName, String technology) throws ADException {
		return null;

	}

	public Map<Instance, List<Connection>> getInstancesConnections(ADDBContext context) throws ADException {
		return null;		}

	public List<Long> getInstancesIdsForServers(ADDBContext context, List<Server> servers) throws ADException {
		return null;
	}

	public List<Instance> getServerInstances(ADDBContext context, String serverName) throws ADException {
		return null;	}

	public List<Instance> getSortedInstancesByTechnology(ADDBContext context, String technologyName) throws ADException {
		return null;
	}

	/**
	 * Leaves the instance's server reference exactly as it was, loaded or not.
	 */
	public void initServer(ADDBContext context, Instance instance) throws ADException {
	}

	public void saveInstance(ADDBContext context, Instance instance) throws ADException {
	}

	/**
	 * Does not set the server on the instances, unlike the Hibernate version.
	 */
	public void saveInstances(ADDBContext context, Server server, List<Instance> instances) throws ADException {
	}

}
