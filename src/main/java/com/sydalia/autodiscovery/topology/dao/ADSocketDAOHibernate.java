/*
 * Persists sockets and links them to instances and twin sockets through named queries. saveSockets
 * stamps each socket with its detection server and saves it. relateRemoteSocketsToTwinSockets runs
 * two queries whose rows pair a local socket id with a remote socket id, then sets each remote
 * socket's twin. The relateLocalSocketsToInstances methods gather (socket id, instance id) rows,
 * attach each socket to its instance and return the sockets they related. Links are written with
 * updateNoMetaFields, so the create and modify times of the changed entities are not restamped.
 * All work runs in the session of the caller's context.
 */
package com.sydalia.autodiscovery.topology.dao;

import com.sydalia.autodiscovery.client.ADException;
import com.sydalia.autodiscovery.topology.ADSocket;
import com.sydalia.autodiscovery.topology.Instance;
import com.sydalia.autodiscovery.topology.Server;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;

import org.hibernate.Query;
import org.hibernate.Session;

/**
 * Hibernate implementation of ADSocket dao.
 */
public class ADSocketDAOHibernate  extends ADDAOHibernate implements ADSocketDAO {
	
    /** Query name.
     *          */
	private static final String SOCKET_UPDATE_TWIN_SOCKETS_TO_NULL = "socket.updateTwinSocketsToNull";
	
	/** Query name.  */
	private static final String QUERY_RELATE_SOCKET_TO_TWIN_SOCKETS = "socket.relateSocketToTwinSockets";
	
	/** Query name.  */
	private static final String QUERY_INSTANCES_RELATED_TO_SOCKETS_BY_LISTENER_PID = "socket.instancesRelatedToSocketsByListenerPid";
	
	/** Query name.  */
	private static final String QUERY_INSTANCES_RELATED_TO_SOCKETS_BY_PID = "socket.instancesRelatedToSocketsByPid";
	
	/** Query name.  */
	private static final String QUERY_INSTANCES_RELATED_TO_SOCKETS_BY_PPID = "socket.instancesRelatedToSocketsByPpid";
	
	/** Query name.  */
	private static final String QUERY_INSTANCES_RELATED_TO_SOCKETS_BY_PORT = "socket.instancesRelatedToSocketsByPort";
	
	/** {@inheritDoc}. */
	@Override
	public void saveSockets(ADDBContext context, Server detectionServer,
			List<ADSocket> allSockets) throws ADException {
		// A null or empty list saves nothing.
		if (allSockets != null && allSockets.size() > 0){
			for (ADSocket socket : allSockets){
				// The detection server is set before saving so that the stored socket refers to
				// it.
				socket.setDetectionServer(detectionServer);
				saveOrUpdate(context, socket);
			}
		}
	}
    /** Relates each socket of a (socket id, instance id) result line to its instance. */
	private void performRelateInstanceSockets(ADDBContext context, List<Object[]> socketToInstanceList, List<ADSocket> relatedSockets, Session session, boolean addSocketPortToInstance) throws ADException {

		Instance currInstance = null;
		ADSocket currSocket = null;

		// Each row holds the socket id at index 0 and the instance id at index 1; session.load
		// returns references without necessarily querying the database first.
		for (Iterator<Object[]> iter = socketToInstanceList.iterator(); iter.hasNext();) {
			Object[] resultLine = iter.next();
			currInstance = (Instance) session.load(Instance.class, (Serializable )resultLine[1]);
			currSocket = (ADSocket) session.load(ADSocket.class, (Serializable )resultLine[0]);
			currInstance.addInstanceSocket(currSocket);
			// Ports are recorded only when the flag is set, the socket is a server socket and
			// productName is not "oracle". For example, a listening socket on port 8080 adds
			// "8080" under "ports".
			if (addSocketPortToInstance && currSocket.getIsServerSocket() && !currInstance.getProperty("productName").equalsIgnoreCase("oracle"))
				currInstance.addProperty("ports", currSocket.getPort().toString());
				
			updateNoMetaFields(context, currInstance);
			// A socket that matches several rows is added once per row.
			relatedSockets.add(currSocket);

		}
	}
	
	/**
	 * The named query must declare a "server" parameter; its rows are returned unchecked as Object
	 * arrays.
	 */
	private List<Object[]> retrieveSocketInstanceRelations(Server server, Session session, String queryName) {
		Query query = session.getNamedQuery(queryName);
		query.setParameter("server", server);
		return query.list();

	}

	/** {@inheritDoc}. */
	@Override
	public void relateRemoteSocketsToTwinSockets(ADDBContext context,
			Server server) throws ADException {
		Session session = (Session) context.getSession();
		try {
			Query query = session.getNamedQuery(QUERY_RELATE_SOCKET_TO_TWIN_SOCKETS);
			// The server IPs, converted by DBUtils, go into the list parameter of both queries.
			String[] ipsArg = DBUtils.convertArrayToQueryArray(server.getIps());
			query.setParameterList("serverIPs", ipsArg);
			query.setParameter("detectionServerID", server.getId());
			List<Object[]> result = query.list();
			
			//Each result line links a remote socket to its twin local socket.
			perfromRelateSockets(context, session, result);
			// A second query, run with the same parameters, covers twin sockets on the current
			// server; both result sets use the same linking step.
			query = session.getNamedQuery("socket.relateSocketToTwinSocketsOnCurrentServer");
			query.setParameterList("serverIPs", ipsArg);
			query.setParameter("detectionServerID", server.getId());
			result = query.list();
			perfromRelateSockets(context, session, result);
		}catch (Exception e) {
			throw new ADException("1005199",new Object[] {server}, 19, e);
		}

	}
	
	/**
	 * Rows hold the local socket id at index 0 and the remote id at index 1. Only the first row of
	 * each run of adjacent rows with the same remote id is used. For example, rows
	 * (10,5),(11,5),(12,6) make socket 10 the twin of 5 and socket 12 the twin of 6.
	 */
	private void perfromRelateSockets(ADDBContext context, Session session,
			List<Object[]> result) throws ADException {
		ADSocket remoteSocket = null;
		ADSocket localSocket = null;
		Long lastRemoteSocketId = null;
		for (Object[] objArr : result){
			Long currRemoteSocketId = (Long)objArr[1];
			// On the first row lastRemoteSocketId is null, so equals returns false and that row is
			// processed.
			if (currRemoteSocketId.equals(lastRemoteSocketId))  continue;
			
			localSocket = (ADSocket) session.load(ADSocket.class, (Serializable )objArr[0]); //local socket
			remoteSocket = (ADSocket) session.load(ADSocket.class, currRemoteSocketId); //remote socket
			
			remoteSocket.setTwinSocket(localSocket);
			updateNoMetaFields(context, remoteSocket);
			lastRemoteSocketId = currRemoteSocketId;
		}	
	}

	/** Clears the twin socket links of sockets on the given IPs. */
	private void updateTwinSocketsToNull(ADDBContext context, List<String> ipList) throws ADException {
		try {
			Session session = (Session) context.getSession();
			Query query = session.getNamedQuery(SOCKET_UPDATE_TWIN_SOCKETS_TO_NULL);
			query.setParameterList("ipList", ipList);
			// Runs as a bulk update in the database rather than through loaded entities.
			query.executeUpdate();
		} catch (Exception e) {
			throw new ADException("1005203",new Object[] {ipList}, 19, e);		
		}
			
	}
	
	/** {@inheritDoc}. */
	@Override
	public void updateTwinSocketsToNullForServers(ADDBContext context, List<Server> servers) throws ADException {
		if (servers != null) {
	
			// Pools the IPs of every server into one list; for example, two servers with one and
			// two IPs give three entries.
			List<String> ipList = new ArrayList<String>();
			for (Server server : servers) {
				ipList.addAll(Arrays.asList(server.getIps()));
			}
			// When there are no IPs, no update is run.
			if (ipList.size() > 0) {
				updateTwinSocketsToNull(context, ipList);
			}
		}
	
	}

	@Override
	public List<ADSocket> relateLocalSocketsToInstancesByOther(
			ADDBContext context, Server server) throws ADException {
		List<ADSocket> relatedSockets = new ArrayList<ADSocket>();
		Session session = (Session) context.getSession();
		
		// Rows from the PPID, listener PID and port queries are joined in that order, and ports
		// are not recorded on this path.
		List<Object[]> result = new ArrayList<Object[]>();
		result.addAll(retrieveSocketInstanceRelations(server, session, QUERY_INSTANCES_RELATED_TO_SOCKETS_BY_PPID));
		result.addAll(retrieveSocketInstanceRelations(server, session, QUERY_INSTANCES_RELATED_TO_SOCKETS_BY_LISTENER_PID));
		result.addAll(retrieveSocketInstanceRelations(server, session, QUERY_INSTANCES_RELATED_TO_SOCKETS_BY_PORT));
 		performRelateInstanceSockets(context, result, relatedSockets, session, false);
		
		return relatedSockets;
	}

	@Override
	public List<ADSocket> relateLocalSocketsToInstancesByPid(
			ADDBContext context, Server server) throws ADException {
		
		List<ADSocket> relatedSockets = new ArrayList<ADSocket>();
		Session session = (Session) context.getSession();
		
		// Only the PID query is used here, and the true flag lets server-socket ports be added to
		// instance properties.
		List<Object[]> result = retrieveSocketInstanceRelations(server, session, QUERY_INSTANCES_RELATED_TO_SOCKETS_BY_PID);
		
		performRelateInstanceSockets(context,result, relatedSockets, session, true);
		
		return relatedSockets;
		
	}



}
