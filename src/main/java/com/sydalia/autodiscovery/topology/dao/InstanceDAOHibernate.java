/*
 * Hibernate implementation of InstanceDAO. Each lookup fetches a named query from the session in
 * the context, binds parameters, and returns the list or the rebuilt objects. Any exception is
 * logged at WARNING and rethrown as ADException. Unlike the I3FP DAO, these methods never close
 * the context, so the caller owns its lifetime. The two connection methods read rows of socket,
 * remote instance and network connection. They wrap each row in an InstanceConnection marked FULL.
 */
package com.sydalia.autodiscovery.topology.dao;

import com.sydalia.autodiscovery.client.ADException;
import com.sydalia.autodiscovery.shared.util.ADLogger;
import com.sydalia.autodiscovery.topology.ADSocket;
import com.sydalia.autodiscovery.topology.Connection;
import com.sydalia.autodiscovery.topology.Instance;
import com.sydalia.autodiscovery.topology.InstanceConnection;
import com.sydalia.autodiscovery.topology.NetworkConnection;
import com.sydalia.autodiscovery.topology.Server;
import com.sydalia.autodiscovery.topology.TopologyEntity;
import com.sydalia.shared.logger.Level;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.hibernate.Hibernate;
import org.hibernate.LockMode;
import org.hibernate.Query;
import org.hibernate.classic.Session;

public class InstanceDAOHibernate extends ADDAOHibernate implements InstanceDAO{
	
	/**
	 * Keys passed to session.getNamedQuery; they also serve as parameters in the error logs and
	 * exceptions.
	 */
	private static final String QUERY_INSTANCE_GET_INSTANCES_BY_SERVER_IDS = "instance.getInstancesIDsByServerIds";
	private static final String QUERY_INSTANCE_GET_INSTANCES_CONNECTIONS = "instance.getInstancesConnections";
	private static final String QUERY_INSTANCE_GET_INSTANCE_CONNECTIONS = "instance.getInstanceConnections";

	private static final String QUERY_GET_INSTANCES_BY_SERVER_NAME = "instance.getInstancesByServerName";
	private static final String QUERY_GET_INSTANCES_BY_SERVER_NAME_AND_PROPERTY = "instance.getInstancesByServerNameAndProperty";
	private static final String QUERY_GET_SORTED_INSTANCES_BY_PROPERTY = "instance.getSortedInstancesByProperty";
	private static final String QUERY_GET_INSTANCE_BY_SERVER_NAME_AND_TECHNOLOGY = "instance.getInstanceByServerNameAndTechnology";
	private static final String QUERY_GET_SERVER_BY_INSTANCE = "instance.getServerByInstance";
	
	

	/**
	 * Each instance gets the server set before it is saved, so every saved record points at that
	 * server. A null list saves nothing.
	 */
	public void saveInstances(ADDBContext context, Server server,List<Instance> instances) throws ADException {
		if(instances!=null) {
			for (Instance instance : instances) {
				instance.setServer(server);
				saveInstance(context, instance);
			}
		}
	}

	
	
	@SuppressWarnings("unchecked")
	public List<Instance> getSortedInstancesByTechnology(ADDBContext context,String technologyName) throws ADException {
		Session session = (Session) context.getSession();
		List<Instance> rc = null;
		try {
			Query query = session.getNamedQuery(QUERY_GET_SORTED_INSTANCES_BY_PROPERTY);
			query.setParameter("propertyName", "productName");
			query.setParameter("propertyValue", technologyName);
			rc=query.list();
			if (rc==null) {
				ADLogger.ADTLogger.finer("No instance found for technology "+technologyName+" in the DB");
			}
			return rc;
		} catch (Exception e) {
			ADLogger.focalLogger.log(Level.WARNING, "1005179", new Object[]{QUERY_GET_INSTANCE_BY_SERVER_NAME_AND_TECHNOLOGY},e);
			throw new ADException("1005179", new Object[]{QUERY_GET_INSTANCE_BY_SERVER_NAME_AND_TECHNOLOGY}, 19, e);
		}
		
	}
	
	/**
	 * Uses the same "productName" property as getSortedInstancesByTechnology, narrowed to one
	 * server name.
	 */
	public List<Instance> getInstancesByServerAndTechnology (ADDBContext context, String serverName, String technology) throws ADException {
		
		return getInstancesByServerAndProperty(context, serverName, "productName", technology);
		
	}

	@SuppressWarnings("unchecked")
	public List<Instance> getServerInstances(ADDBContext context, String serverName) throws ADException {
		Session session = (Session) context.getSession();
		List<Instance> rc = null;
		try {
			session = (Session) context.getSession();
			Query query = session.getNamedQuery(QUERY_GET_INSTANCES_BY_SERVER_NAME);
			query.setParameter("serverName",serverName);
			rc=query.list();
			// No match is not an error: it is logged at finer level and the empty list is
			// returned.
			if (rc==null || rc.size()==0) {
				ADLogger.ADTLogger.finer("No instances found for server "+serverName+" in the DB");
			}
			return rc;
		} catch (Exception e) {
			ADLogger.focalLogger.log(Level.WARNING, "1005179", new Object[]{QUERY_GET_INSTANCES_BY_SERVER_NAME},e);
			throw new ADException("1005179", new Object[]{QUERY_GET_INSTANCES_BY_SERVER_NAME}, 19, e);
		}
	}

	public void saveInstance(ADDBContext context,Instance instance) throws ADException{
		// Delegates to saveOrUpdate, inherited from ADDAOHibernate.
		saveOrUpdate(context, instance);
	}
	
	@SuppressWarnings("unchecked")
	private List<Instance> getInstancesByServerAndProperty(ADDBContext context, String serverName, String propertyName, String propertyValue) throws ADException {
		Session session = (Session) context.getSession();
		List<Instance> rc = null;
		try {
			Query query = session.getNamedQuery(QUERY_GET_INSTANCES_BY_SERVER_NAME_AND_PROPERTY);
			query.setParameter("serverName",serverName);
			query.setParameter("propertyName",propertyName);
			query.setParameter("propertyValue",propertyValue);
			rc=query.list();
			if (rc==null || rc.size()==0) {
				ADLogger.ADTLogger.finer("No instances found for server "+serverName+" and "+propertyName+":"+propertyValue+" in the DB");
			}
			return rc;
		} catch (Exception e) {
			ADLogger.focalLogger.log(Level.WARNING, "1005179", new Object[]{QUERY_GET_INSTANCES_BY_SERVER_NAME_AND_PROPERTY},e);
			throw new ADException("1005179", new Object[]{QUERY_GET_INSTANCES_BY_SERVER_NAME_AND_PROPERTY}, 19, e);
		}
	}



	public void initServer(ADDBContext context, Instance instance) throws ADException {
		// Queries only while the server reference is an uninitialized Hibernate proxy; a server
		// that is already loaded is left as it is.
		if (!Hibernate.isInitialized(instance.getServer())) {
			Session session = (Session) context.getSession();
			Server rc = null;
			try	{
				Query query = session.getNamedQuery(QUERY_GET_SERVER_BY_INSTANCE);
				query.setParameter("instance",instance);
				// uniqueResult gives null for no row and throws when more than one row matches;
				// the catch below wraps that exception in ADException.
				rc=(Server)query.uniqueResult();
				if (rc==null) {
					ADLogger.ADTLogger.finer("No server found for instance");
				}
				// The reference is replaced even when no server was found, so the instance can end
				// up with a null server.
				instance.setServer(rc);
			} catch (Exception e) {
				ADLogger.focalLogger.log(Level.WARNING, "1005179", new Object[]{QUERY_GET_SERVER_BY_INSTANCE},e);
				throw new ADException("1005179", new Object[]{QUERY_GET_SERVER_BY_INSTANCE}, 19, e);
			}
			
		}
		
	}



	@SuppressWarnings("unchecked")
	public List<Connection> getInstanceConnections(ADDBContext context, Instance instance) throws ADException {
		List<Connection> rcList = new ArrayList<Connection>();
		Session session = (Session) context.getSession();
		try {
			Query query = session.getNamedQuery(QUERY_INSTANCE_GET_INSTANCE_CONNECTIONS);
			// The query binds the instance's id, so the instance must already have an id.
			query.setParameter("instanceID", instance.getId());
			List<Object[]> result = query.list();
			Iterator<Object[]> iter = result.iterator();
			while (iter.hasNext()) {
				Object[] currLine = iter.next();
				ADSocket currSocket = (ADSocket) currLine[0];
				// row: [remote socket, remote instance (may be null), network connection]
				if ((currLine[1])!=null) {
					// When the remote instance is known, the connection links two instances;
					// otherwise it ends at the bare remote socket from column 0.
					rcList.add(new InstanceConnection(instance, (Instance)currLine[1], (NetworkConnection)currLine[2], TopologyEntity.DiscoveryStatus.FULL));
				} else {
					rcList.add(new InstanceConnection(instance, currSocket, (NetworkConnection)currLine[2], TopologyEntity.DiscoveryStatus.FULL));
				}
				
			}
			return rcList;
		} catch (Exception e) {
			ADLogger.focalLogger.log(Level.WARNING, "1005179", new Object[]{QUERY_GET_SERVER_BY_INSTANCE},e);
			throw new ADException("1005179", new Object[]{QUERY_GET_SERVER_BY_INSTANCE}, 19, e);
		}
	}



	@SuppressWarnings("unchecked")
	public Map<Instance, List<Connection>> getInstancesConnections(ADDBContext context) throws ADException {
		Session session = (Session) context.getSession();
		Map<Instance, List<Connection>> rc = new HashMap<Instance,List<Connection>>();
		try {
			Query query = session.getNamedQuery(QUERY_INSTANCE_GET_INSTANCES_CONNECTIONS);
			// The aliases "connection" and "remoteSocket" must match aliases in the named query;
			// LockMode.NONE reads those rows without taking locks.
			query.setLockMode("connection", LockMode.NONE);
			query.setLockMode("remoteSocket", LockMode.NONE);
			List<Object[]> result = query.list();
			Instance currInstance = null;
			List<Connection> currInstanceConnections = null;
			Iterator<Object[]> iter = result.iterator();
			while (iter.hasNext()) {
				Object[] currLine = iter.next();
				// Column 3 is the owning instance, and columns 0 to 2 follow the same layout as in
				// getInstanceConnections. Grouping depends on Instance equality, so rows of one
				// instance share one list.
				currInstance=(Instance)currLine[3];
				currInstanceConnections = rc.get(currInstance);
				if (currInstanceConnections==null) {
					currInstanceConnections = new ArrayList<Connection>();
					rc.put(currInstance, currInstanceConnections);
				}
				if ((currLine[1])!=null) {
					currInstanceConnections.add(new InstanceConnection(currInstance,(Instance)currLine[1], (NetworkConnection)currLine[2], TopologyEntity.DiscoveryStatus.FULL));
				} else {
					currInstanceConnections.add(new InstanceConnection(currInstance,(ADSocket)currLine[0], (NetworkConnection)currLine[2], TopologyEntity.DiscoveryStatus.FULL));
				}
			}
			return rc;
		} catch (Exception e) {
			ADLogger.focalLogger.log(Level.WARNING, "1005179", new Object[]{QUERY_GET_SERVER_BY_INSTANCE},e);
			throw new ADException("1005179", new Object[]{QUERY_INSTANCE_GET_INSTANCES_CONNECTIONS}, 19, e);
		}
	}


	public void deleteInstancesByIDs(ADDBContext context, List<Long> instanceIDs) throws ADException {
		// A null or empty list returns at once, so the query never runs with an empty parameter
		// list.
		if (instanceIDs!=null && instanceIDs.size()>0) {
			try {
				Session session = (Session) context.getSession();
				// Uses the generic entity delete query with instance IDs, as a bulk executeUpdate
				// rather than deleting objects one by one.
				Query query = session.getNamedQuery("entity.deleteEntitiesByIDs");
				query.setParameterList("entityIDs", instanceIDs);
				query.executeUpdate();
			} catch (Exception e) {
				ADLogger.focalLogger.log(Level.WARNING, "1005204", new Object[]{instanceIDs}, e);
				throw new ADException("1005179", new Object[]{instanceIDs}, 19, e);
			}
		}
	}


	@SuppressWarnings("unchecked")
	public List<Long> getInstancesIdsForServers(ADDBContext context, List<Server> servers) throws ADException {
		List<Long> instancesIDs = new ArrayList<Long>();
		if (servers!=null) {
			List<Long> serverIDs = new ArrayList<Long>();
			for (Server server : servers) {
				// Server objects are reduced to their ids because the named query binds a list of
				// IDs.
				serverIDs.add(server.getId());
			}
			if (serverIDs.size()>0) {
				try {
					Session session = (Session) context.getSession();
					Query query = session.getNamedQuery(QUERY_INSTANCE_GET_INSTANCES_BY_SERVER_IDS);
					query.setParameterList("serverIDs", serverIDs);
					List<Long> result = query.list();
					instancesIDs.addAll(result);
				} catch (Exception e) {
					ADLogger.focalLogger.log(Level.WARNING, "1005179", new Object[]{QUERY_INSTANCE_GET_INSTANCES_BY_SERVER_IDS}, e);
					throw new ADException("1005179", new Object[]{QUERY_INSTANCE_GET_INSTANCES_BY_SERVER_IDS}, 19, e);
				}
			}
		}
		return instancesIDs;
	}

}
