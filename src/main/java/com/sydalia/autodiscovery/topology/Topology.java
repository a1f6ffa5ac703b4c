package com.sydalia.autodiscovery.topology;

import com.sydalia.autodiscovery.ADConfig;
import com.sydalia.autodiscovery.client.ADException;
import com.sydalia.autodiscovery.client.ADSessionProperties;
import com.sydalia.autodiscovery.client.LegacyDetectorParams;
import com.sydalia.autodiscovery.detectors.DetectorResponse;
import com.sydalia.autodiscovery.engine.ADExecutorResult;
import com.sydalia.autodiscovery.engine.LegacyDetectorResult;
import com.sydalia.autodiscovery.engine.ServerSettings;
import com.sydalia.autodiscovery.engine.ServersSettings;
import com.sydalia.autodiscovery.engine.tasks.ADTask;
import com.sydalia.autodiscovery.engine.tasks.GetI3ServersTask;
import com.sydalia.autodiscovery.gui.discoverServers.topology.tree.I3Settings;
import com.sydalia.autodiscovery.manage.EventsManager;
import com.sydalia.autodiscovery.shared.session.HostsTransportCache;
import com.sydalia.autodiscovery.shared.util.ADLogger;
import com.sydalia.autodiscovery.shared.util.RuntimeUtil;
import com.sydalia.autodiscovery.supportMatrix.SupportMatrixDAO;
import com.sydalia.autodiscovery.supportMatrix.SupportMatrixUtils;
import com.sydalia.autodiscovery.topology.dao.ADDBContext;
import com.sydalia.autodiscovery.topology.dao.ADSocketDAO;
import com.sydalia.autodiscovery.topology.dao.AbstractADDAOFactory;
import com.sydalia.autodiscovery.topology.dao.ConnectionDAO;
import com.sydalia.autodiscovery.topology.dao.I3FPInstanceServerDAO;
import com.sydalia.autodiscovery.topology.dao.InstanceDAO;
import com.sydalia.autodiscovery.topology.dao.ServerDAO;
import com.sydalia.shared.logger.Level;
import com.sydalia.shared.util.string.EnhancedString;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;
import java.util.TreeSet;

import org.hibernate.Session;

public class Topology implements Serializable {

	/**
	 * Compared case-insensitively with an instance's productName property in addInstances, to pick
	 * out instances whose monitored-server list is stored as separate rows.
	 */
	public static final String I3FP_PRODUCT_NAME = "symantec i3 FocalPoint";
	private static final long serialVersionUID = 3529085166249276605L;
	/**
	 * The single shared instance, set lazily by getInstance and cleared by shutdownAD;
	 * serialization also reads and writes through it.
	 */
	private static Topology m_topology = null;
	/**
	 * Upper bound on the legacy cache size, read from configuration once at construction and
	 * checked by removeEldestEntry after each put.
	 */
	final int MAX_LEGACYDETECTOR_CACHE_ENTRIES;
	/**
	 * Maps detector parameters to their last result; the constructor wraps it as a synchronized
	 * map, and that wrapper is what writeObject stores.
	 */
	private Map<LegacyDetectorParams, LegacyDetectorResult> m_legacyDetectorResultCache;
	private TopologySnapshot m_snapshot = null;
	/**
	 * Starts true so the first getTopologySnapshot builds a snapshot; set true by every topology
	 * update and by deleteTopology, and false after a rebuild.
	 */
	private boolean m_snapshotDirty = true;
	/**
	 * Backs the I3 monitored-server queries and updates near the end of the class; loaded by init
	 * when I3 is not embedded and emptied by deleteTopology.
	 */
	private I3MonitoredServersCache m_i3MonitoredServersCache = new I3MonitoredServersCache();

	private Topology()
	{
		MAX_LEGACYDETECTOR_CACHE_ENTRIES = ADConfig.getADConfig().geTopologyLegacyResultsCacheSize();
		// The default LinkedHashMap order is insertion order, so eviction drops the entry put
		// earliest, not the one read least recently, and putting an existing key again keeps its
		// old position.
		m_legacyDetectorResultCache = new LinkedHashMap<LegacyDetectorParams,LegacyDetectorResult>()
		{
			private static final long serialVersionUID = -5622877869065129789L;

			@Override
			public boolean removeEldestEntry(Map.Entry<LegacyDetectorParams,LegacyDetectorResult> eldest) 
			{
				// Runs after each put: with a limit of 3, the fourth distinct key makes the size 4
				// > 3 and the oldest entry is dropped. With a limit of 0 or less, each entry is
				// evicted as soon as it is added, so the cache stays empty.
				return (size()) > MAX_LEGACYDETECTOR_CACHE_ENTRIES;
			}
		};
		// Single calls are synchronized from here on; callers iterating the map they get from
		// getLegacyDetectorResultCache must synchronize on it themselves, as the Collections
		// wrapper requires.
		m_legacyDetectorResultCache = Collections.synchronizedMap(m_legacyDetectorResultCache);		
	}

	public static synchronized Topology getInstance()
	{
		// Class-level synchronization keeps two threads from each building an instance; after
		// shutdownAD the next call creates a fresh one with an empty legacy cache.
		if(m_topology == null)
		{
			m_topology = new Topology();
		}
		return m_topology;
	}
	
	public void init(ArrayList<ADTask>startupTasks)  throws ADException 
	{
		// With embedded I3 the caller runs the queued task later and no database check happens
		// here. Otherwise, if verifyDBValid throws, init stops before the monitored-servers cache
		// is loaded.
		if (ADConfig.getADConfig().isI3Embedded())
		{
			GetI3ServersTask i3ServerTask = new GetI3ServersTask();
			startupTasks.add(i3ServerTask);
		}
		else
		{
			initDB();
			m_i3MonitoredServersCache.init();
		}
	}

	private void initDB() throws ADException 
	{
		AbstractADDAOFactory factory = AbstractADDAOFactory.getInstance();
		// With no DAO factory the check is skipped and init goes on without error.
		if(factory != null)
		{
			factory.verifyDBValid();
		}		
	}
	
	

	public void shutdownAD()
	{
		// The database is shut down first; clearing the static reference only affects later
		// getInstance calls, and code already holding this object keeps using it.
		shutDownDB();
		m_topology = null;		
	}

	private void shutDownDB() 
	{
		AbstractADDAOFactory.getInstance().shutDownDB();
	}
	
	/**
	 * Returns a cached result only while it is younger than the session's cache timeout; otherwise
	 * returns null.
	 */
	@SuppressWarnings("boxing")
	public LegacyDetectorResult getLegacyDetectorResults(ADSessionProperties sessionProperties, 
			LegacyDetectorParams legacyParams)
	{
		LegacyDetectorResult detectorResult = m_legacyDetectorResultCache.get(legacyParams);
		if (detectorResult != null)
		{
			long detectionTime = detectorResult.getDetectionEndTime().getTime();
			long cacheTimeout = sessionProperties.getCacheTimeout();
			// A timeout of 0 turns the cache off. Example: detection ended at 1000 ms with a
			// timeout of 5000 ms; at 7000 ms the age is 6000 > 5000, so null is returned, while at
			// 5500 ms the age of 4500 keeps the hit. Stale entries stay in the map until they are
			// overwritten or evicted.
			if ((cacheTimeout == 0) || ((System.currentTimeMillis() - detectionTime) > cacheTimeout))
			{
				detectorResult = null;
			}
			else
			{
				ADLogger.focalLogger.log(Level.FINER,ADLogger.NO_RESOURCE,
						"legacy detector result " + detectorResult + " are returned from cache",null);

			}
		}
		return detectorResult;
	}
	
	public void updateDetectorResult(ADExecutorResult executorResult, LegacyDetectorParams legacyParams)
	{
		LegacyDetectorResult result = null;
		// Results that are not legacy results are rebuilt from their result string, so values put
		// here are LegacyDetectorResult; a later put with equal params replaces the earlier
		// result.
		if (executorResult instanceof LegacyDetectorResult)
		{
			result = (LegacyDetectorResult)executorResult;
		}
		else
		{
			result = new LegacyDetectorResult(executorResult.getResultStr());
		}
		m_legacyDetectorResultCache.put(legacyParams,result);
	}

	/**
	 * Get server OS type using server name
	 * @param hostName host name
	 * @return string representing the server OS type or null if not found
	 */
	public String getServerOSType(String hostName)
	{
		// Uses a null server ID, the same key form as the other one-argument I3 host methods.
		return getServerOSType(null, hostName);
	}
	
	/**
	 * Get server OS type using server name
	 * @param serverId server id
	 * @param hostName host name
	 * @return string representing the server OS type or null if not found
	 */
	public String getServerOSType(Integer serverId, String hostName)
	{
		String flavor = null;
		
		// The first source is the I3 listener registered for this host, keyed the same way
		// i3ListenerInstalled stores it; its flavor has already passed through
		// EnhancedString.lower.
		I3Host host = m_I3ListenerHosts.get(HostsTransportCache.getKey(serverId, hostName));
		if (host != null)
		{
			flavor = host.getPlatformFlavor();
		}
		// Falls back to the OS type configured in server settings, looked up by host name only;
		// null when neither source knows the host.
		if (flavor == null)
		{
			ServerSettings credentials = ServersSettings.getInstance().getServerCredentials(hostName);
			if (credentials != null)
			{
				flavor = credentials.getOsType();
			}
			
		}
		return flavor;
	}
	
	
	/**
	 * Returns the live synchronized map, not a copy, so changes made through it affect lookups
	 * here.
	 */
	public Map<LegacyDetectorParams,LegacyDetectorResult> getLegacyDetectorResultCache()
	{
		return m_legacyDetectorResultCache;
	}

	//	******************************** Topology Update Methods ****************************//
	
	public void addDetectorResponse(String detectionServerName,
			DetectorResponse detectorResponse)
	{
		// Marked dirty before any database work, so the snapshot is rebuilt on the next request
		// even if this update fails partway.
		setSnapshotDirty(true);
		List<Server> fullServers = getServersFromListWithStatus(detectorResponse.getServers(), TopologyEntity.DiscoveryStatus.FULL);
		// Exactly one fully discovered server is required; any other count, zero included, is only
		// logged and nothing is written.
		if(fullServers.size() == 1)
		{
			Map<Integer,ADSocket>localSocketsMap = detectorResponse.getLocalSockets();
			List<ADSocket>localSockets = new ArrayList<ADSocket>(localSocketsMap.values());
			List<Server>partialServers = getServersFromListWithStatus(detectorResponse.getServers(), TopologyEntity.DiscoveryStatus.PARTIAL);
			Server fullServer = fullServers.get(0);
			
			I3Settings.setServerI3Values(fullServer);
			
			// All steps below share this one context; each step opens and commits its own
			// transaction on it, so a later failure does not undo earlier commits.
			ADDBContext context = AbstractADDAOFactory.getInstance().createContext();
			Set<String> i3ServersIPs = null;
			try
			{
				long startTime = System.currentTimeMillis();
				// Partial servers are saved first, then stored servers matching the full server
				// are removed before the full server is saved again with its instances.
				addPartialServers(context, partialServers);
				removeMatchingServers(context, fullServer);
				// Only the first local socket is checked: a pid of 0 or more means the detector
				// reported process IDs. An empty socket list counts as no PIDs, so sockets,
				// connections and socket relations are all skipped.
				boolean localSocketsHavePIDs = localSockets.size() > 0 ? localSockets.get(0).getPid()>=0:false;
				i3ServersIPs = addFullDetailedServer(context, detectionServerName, detectorResponse, localSockets,
						localSocketsHavePIDs, fullServer);
				if(localSocketsHavePIDs)
				{
					// Failures in the relating steps roll back the open transaction and are
					// swallowed, so the server and instances already committed remain and the
					// timing log and end event still follow.
					try
					{
						List<ADSocket>relatedLocalSockets = relateLocalSocketsToInstances(context, fullServer);
						addRelatedNetworkConnections(context, fullServer, relatedLocalSockets, detectorResponse.getConnections());
						relateRemoteSocketsToTwinSockets(context, fullServer);
					}
					catch (ADException e)
					{
						context.rollbackTransaction();
					}
				}
				long duration = System.currentTimeMillis() - startTime;
				ADLogger.performanceLogger.log(Level.INFO, ADLogger.NO_RESOURCE, "finished updating topology in: " + duration +
						". for server:" + fullServer,null);
			}
			catch (ADException e)
			{
				// Failures from the saving steps land here after the failing step rolled back its
				// own transaction; they are logged, not rethrown.
				ADLogger.focalLogger.log(Level.SEVERE, "1005197", new Object[]{detectorResponse, e.getCause()}, e);				
			}
			finally
			{
				// Runs on success and failure alike; technologies are deduplicated and sorted
				// through the TreeSet, and i3ServersIPs is still null if saving failed early or no
				// I3 FocalPoint instance had monitored servers.
				List <String> detectedTechnologies = new ArrayList<String>(new TreeSet<String>(detectorResponse.getTechnologies(fullServer.getMainServerName())));
				EventsManager.getInstance().publishUpdatingTopologyEnded(fullServer, detectedTechnologies, i3ServersIPs);
				context.close();
			}
			ADLogger.focalLogger.log(Level.FINER,ADLogger.NO_RESOURCE,
			"updated topology with detector response: " + detectorResponse,null);
		}
		else
		{
			ADLogger.focalLogger.log(Level.SEVERE, "1005197", 
					new Object[]{detectorResponse, "recieved more than one fully detected server"});
		}		
	}
	
	
	/**
	 * Keeps input order; returns an empty list when no server has the status.
	 */
	private static List<Server> getServersFromListWithStatus(List<Server> servers, TopologyEntity.DiscoveryStatus status)
	{
		List<Server> rc = new ArrayList<Server>();
		Server currServer = null;
		Iterator<Server> serversIter = servers.iterator();
		while(serversIter.hasNext())
		{
			currServer = serversIter.next();
			if (currServer.getDiscoveryStatus() == status)
			{
				rc.add(currServer);
			}
		}
		return rc;
	}	
	
	private void addPartialServers(ADDBContext context, List<Server> partialServers)  throws ADException 
	{
		long startTime = System.currentTimeMillis();
		try
		{	
			// All partial servers go in one transaction, so a failure rolls back the whole batch
			// before the exception is rethrown.
			context.beginTransaction();
			ServerDAO serverDAO = AbstractADDAOFactory.getInstance().getServerDAO();
			serverDAO.saveNewPartialServers(context, partialServers);
			context.commitTransaction();
			long duration = System.currentTimeMillis() - startTime;
			ADLogger.performanceLogger.log(Level.FINE, ADLogger.NO_RESOURCE, "finished saving partial servers in : " + duration +
					". servers:" + partialServers,null);
		}
		catch(ADException e)
		{
			context.rollbackTransaction();
			throw e;
		}
	}
	 
	private void removeMatchingServers(ADDBContext context, Server fullServer) throws ADException 
	{
		long startTime = System.currentTimeMillis();
		try
		{
			AbstractADDAOFactory daoFacotory = AbstractADDAOFactory.getInstance();
			ServerDAO serverDAO = daoFacotory.getServerDAO();
			ADSocketDAO socketDAO = daoFacotory.getADSocketDAO();
			InstanceDAO instanceDAO = daoFacotory.getInstanceDAO();
			// Matching servers are read outside any transaction. Twin-socket references are nulled
			// first, then instance IDs are collected from the servers before they are deleted,
			// then the servers and finally those instances are deleted, each in its own committed
			// transaction.
			List<Server> servers = serverDAO.getMatchingServers(context, fullServer);
			context.beginTransaction();
			socketDAO.updateTwinSocketsToNullForServers(context, servers);
			context.commitTransaction();
			List<Long> instancesIDs = instanceDAO.getInstancesIdsForServers(context, servers);
			context.beginTransaction();
			serverDAO.deleteServers(context, servers);
			context.commitTransaction();
			context.beginTransaction();
			instanceDAO.deleteInstancesByIDs(context, instancesIDs);
			context.commitTransaction();
			
			long duration = System.currentTimeMillis() - startTime;
			ADLogger.performanceLogger.log(Level.FINE, ADLogger.NO_RESOURCE, "finished removing matching servers in : " + 
					duration + ". for server:" + fullServer,null);
		}
		catch(ADException e)
		{
			// Rolls back only the step that failed; earlier steps in this method are already
			// committed.
			context.rollbackTransaction();
			throw e;				
		}
	}

	
	private Set<String> addFullDetailedServer(ADDBContext context, String detectionServerName, 
			DetectorResponse detectorResponse,List<ADSocket>localSockets, boolean localSocketsHavePIDs, 
			Server server) throws ADException 
	{
		try
		{
			// Server, then instances, then local sockets when PIDs were reported, each committed
			// separately; on failure the open transaction is rolled back and the error is logged
			// here as well as in addDetectorResponse.
			addFullyDiscoveredServer(context, server);
			Set<String> i3ServersIPs = addInstances(context, server, detectorResponse.getInstances());
			if(localSocketsHavePIDs)
			{
				addSockets(context, server, localSockets);
			}
			return i3ServersIPs;
		}
		catch (ADException e)
		{
			ADLogger.focalLogger.log(Level.SEVERE, "1005181", new Object[]{detectorResponse}, e);
			context.rollbackTransaction();
			throw e;
		}		
	}

	private void addFullyDiscoveredServer(ADDBContext context, Server server)  
																throws ADException 
	{
		long startTime = System.currentTimeMillis();
		context.beginTransaction();
		ServerDAO serverDAO = AbstractADDAOFactory.getInstance().getServerDAO();
		serverDAO.saveFullyDiscoveredServer(context, server);
		context.commitTransaction();
		long duration = System.currentTimeMillis() - startTime;
		ADLogger.performanceLogger.log(Level.FINE, ADLogger.NO_RESOURCE, "finished saving full server in: " + duration +
				". for server:" + server,null);
	}

	private Set<String> addInstances(ADDBContext context, Server server,
			Map<String, List<Instance>> instances) throws ADException 
	{
		long startTime = System.currentTimeMillis();
		List<Instance> instancesList = convertInstancesMapToList(instances);
		Map<Instance, String> i3FPInstancesServers = new HashMap<Instance, String>();
		// Each instance's properties are adjusted in place before the batch save below.
		for (Instance instance : instancesList) 
		{
			String productName = instance.getProperty("productName");
			String monitoredServers  = instance.getProperty("i3MonitoredServersIPS");
			// An I3 FocalPoint instance's monitored-servers list is held aside and removed from
			// its properties, so it is not among the properties passed to saveInstances and is
			// stored later by addI3InstancesIPs.
			if (monitoredServers != null && productName.equalsIgnoreCase(I3FP_PRODUCT_NAME)){
				i3FPInstancesServers.put(instance, monitoredServers);
				instance.removePropertyByName("i3MonitoredServersIPS");
			}
			String instanceDetectedVersion = instance.getProperty("adDetectedVersion");
			String instanceNumberedVersion;
			// numberedVersion falls back to "0" when the detected version is missing or empty,
			// when conversion gives an empty string, or when conversion throws
			// NumberFormatException.
			if (instanceDetectedVersion != null && instanceDetectedVersion.length() >= 1){
				try{
					instanceNumberedVersion = SupportMatrixUtils.convertDottedVersion(instanceDetectedVersion);
					if (instanceNumberedVersion.equals("")){
						instanceNumberedVersion = "0";
					}
				}
				catch(NumberFormatException e)
				{
					instanceNumberedVersion = "0";
				}
			}else {
				instanceNumberedVersion = "0";
			}

			instance.setProperty("numberedVersion", instanceNumberedVersion);			
		}

		//Save instances
		context.beginTransaction();
		InstanceDAO instanceDAO = AbstractADDAOFactory.getInstance().getInstanceDAO();
		// All instances of the server are saved in one transaction.
		instanceDAO.saveInstances(context, server, instancesList);
		context.commitTransaction();

		//Save I3FP instances (after saving instances)
		Set<String> i3ServersIPs = addI3InstancesIPs(context, i3FPInstancesServers);
		
		long duration = System.currentTimeMillis() - startTime;
		ADLogger.performanceLogger.log(Level.FINE, ADLogger.NO_RESOURCE, "finished saving instances in: " + duration +
				". for server:" + server,null);
		return i3ServersIPs;
	}

	@SuppressWarnings("boxing")
	private Set<String> addI3InstancesIPs(ADDBContext context, Map<Instance, String> instances) throws ADException 
	{
		long startTime = System.currentTimeMillis();
		Set<String> i3ServersIPs = null;
		// Returns null, not an empty set, when no I3 FocalPoint instance had a monitored-servers
		// list; addDetectorResponse passes that null on to the end event.
		if (instances.size() > 0){	
			i3ServersIPs =  new HashSet<String>();
			Iterator<Entry<Instance, String>> iter = instances.entrySet().iterator();
			// All rows are saved through the Hibernate session in one transaction; no rollback
			// happens here, so on failure it is left to addFullDetailedServer.
			context.beginTransaction();
			Session session = (Session) context.getSession();
			Entry<Instance, String> entry;
			Instance instance;
			String monitoredServers;
			String[] i3ServerIP;
			while (iter.hasNext()) 
			{	
				entry = iter.next();
				instance = entry.getKey();
				monitoredServers = entry.getValue();
				// The list is split on ';' and only the text before the first ':' of each item is
				// kept: "x:1;y:2" saves two rows, for "x" and "y". An item without ':' is kept
				// whole, and repeated values give one row each but appear once in the returned
				// set.
				String [] serverNameIP = monitoredServers.split(";");
				for (int i=0; i<serverNameIP.length; i++){
					i3ServerIP = serverNameIP[i].split(":");
					I3FPInstanceServer i3FPInstanceServer = new I3FPInstanceServer(instance, i3ServerIP[0]);
					session.save(i3FPInstanceServer);
					i3ServersIPs.add(i3ServerIP[0]);
				}
			}
			context.commitTransaction();
		}
		long duration = System.currentTimeMillis() - startTime;
		ADLogger.performanceLogger.log(Level.FINE, ADLogger.NO_RESOURCE, "finished saving i3 instances in: " + duration,null);
		return i3ServersIPs;
	}

	private void addSockets(ADDBContext context, Server detectionServer, 
			List<ADSocket>sockets) throws ADException 
	{
		long startTime = System.currentTimeMillis();
		// Saves the whole list in one transaction; used for local sockets and again for the remote
		// sockets of the connections that are kept.
		context.beginTransaction();
		ADSocketDAO socketDAO = AbstractADDAOFactory.getInstance().getADSocketDAO();
		socketDAO.saveSockets(context, detectionServer, sockets);
		context.commitTransaction();
		long duration = System.currentTimeMillis() - startTime;
		ADLogger.performanceLogger.log(Level.FINE, ADLogger.NO_RESOURCE, "finished saving sockets server in: " + duration +
				". for server:" + detectionServer,null);
	}

	private void addRelatedNetworkConnections(ADDBContext context, Server detectionServer,
			List<ADSocket> relatedLocalSockets,	List<Connection> networkConnections) throws ADException 
	{
		// Only connections whose local socket was related to an instance are kept; their remote
		// sockets are merged and saved before the connections, so each connection points at a
		// socket object that was just saved.
		List<Connection> connectionList = filterUnrelatedConnections(networkConnections,relatedLocalSockets);
		Map<Integer, ADSocket> sockets = collapseConnectionsRemoteSockets(connectionList);
		List<ADSocket> socketsList = new ArrayList<ADSocket>(sockets.values());
		addSockets(context, detectionServer, socketsList);
		long startTime = System.currentTimeMillis();
		context.beginTransaction();
		ConnectionDAO connectionDAO = AbstractADDAOFactory.getInstance().getConnectionDAO();
		connectionDAO.saveConnections(context, connectionList);
		context.commitTransaction();
		long duration = System.currentTimeMillis() - startTime;
		ADLogger.performanceLogger.log(Level.FINE, ADLogger.NO_RESOURCE, "finished saving related network connections in: " + 
				duration + ". for server:" + detectionServer,null);
	}

	/**
	 * Collapse the remote sockets of the given connections that share a hash code into a single socket
	 * @param connectionList connections to collapse
	 * @return map mapping socket hash code to socket
	 */
	private Map<Integer, ADSocket> collapseConnectionsRemoteSockets(List<Connection> connectionList) 
	{
		// Keyed by hashCode alone, so two remote sockets with the same hash merge even when they
		// are not equal. Example: c1 goes to socket s and c2 to socket t with t.hashCode() ==
		// s.hashCode(); s is stored and c2 is repointed to s, so one socket serves both.
		Map<Integer, ADSocket> socketsMap = new HashMap<Integer, ADSocket>();
		ADSocket remoteSocket = null;
		ADSocket existingSocket = null;
		Integer remoteSocketHash = null;
		for (Connection connection : connectionList) 
		{
			remoteSocket = (ADSocket)connection.getRemoteEntity();
			remoteSocketHash = remoteSocket.hashCode();
			existingSocket = socketsMap.get(remoteSocketHash);
			if (existingSocket == null)
			{
				socketsMap.put(remoteSocketHash, remoteSocket);
			}
			else
			{
				connection.setRemoteEntity(existingSocket);
			}
		}	
		return socketsMap;
	}

	private static List<Connection> filterUnrelatedConnections(List<Connection> connections,
			List<ADSocket> instanceRelatedSockets) 
	{
		//Map all connections by sockets
		Map<ADSocket, List<Connection>> socketConnectionMap = new HashMap<ADSocket, List<Connection>>();
		// Several connections can share one local socket, so each key holds a list; the keys rely
		// on ADSocket's equals and hashCode, which the retainAll below also uses.
		for (Connection connection : connections) 
		{
			ADSocket currADSocket = (ADSocket)connection.getLocalEntity();
			List<Connection> currConnectionList = socketConnectionMap.get(currADSocket);
			if (currConnectionList == null)
			{
				currConnectionList = new ArrayList<Connection>();
				socketConnectionMap.put(currADSocket, currConnectionList);
			}
			currConnectionList.add(connection);
		}
		//remove all sockets without instances
		socketConnectionMap.keySet().retainAll(instanceRelatedSockets);
		//the connections that are left are those related to instances
		Set<Connection> relatedConnections = new HashSet<Connection>();

		// A HashSet gathers the connections that remain, so the returned list has no duplicates
		// and no set order. Example: a and b on socket s1 and c on s2, with only s1 related, give
		// a and b in either order.
		Iterator<List<Connection>> connectionListIter = socketConnectionMap.values().iterator();
		while(connectionListIter.hasNext())
		{
			relatedConnections.addAll(connectionListIter.next());
		}
		return new ArrayList<Connection>(relatedConnections);
	}

	private List<ADSocket> relateLocalSocketsToInstances(ADDBContext context, 	Server server) throws ADException 
	{
		List <ADSocket> relatedSockets = new ArrayList<ADSocket>();
		List <ADSocket> rc = new ArrayList<ADSocket>();
		long startTime = System.currentTimeMillis();
		context.beginTransaction();
		ADSocketDAO socketDAO = AbstractADDAOFactory.getInstance().getADSocketDAO();
		// Two passes, first by process ID and then by other criteria, each committed separately;
		// the returned list holds the first pass's sockets followed by the second's.
		relatedSockets = socketDAO.relateLocalSocketsToInstancesByPid(context, server);
		context.commitTransaction();
		context.beginTransaction();
		rc = socketDAO.relateLocalSocketsToInstancesByOther(context, server);
		relatedSockets.addAll(rc);
		context.commitTransaction();
		long duration = System.currentTimeMillis() - startTime;
		ADLogger.performanceLogger.log(Level.FINE, ADLogger.NO_RESOURCE, "finished relating local sockets to instances: " + duration +
				". for server:" + server,null);
		return relatedSockets;
	}
	
	private void relateRemoteSocketsToTwinSockets(ADDBContext context,
			Server server) throws ADException 
	{
		long startTime = System.currentTimeMillis();
		context.beginTransaction();
		ADSocketDAO socketDAO = AbstractADDAOFactory.getInstance().getADSocketDAO();
		// Runs after the remote sockets and connections are saved, in one transaction.
		socketDAO.relateRemoteSocketsToTwinSockets(context, server);
		context.commitTransaction();
		long duration = System.currentTimeMillis() - startTime;
		ADLogger.performanceLogger.log(Level.FINE, ADLogger.NO_RESOURCE, "finished relating remote sockets to local sockets in : " + duration +
				". for server:" + server,null);
	}

	private static List<Instance> convertInstancesMapToList(
			Map<String, List<Instance>> instances) 
	{
		// Keys are dropped and instances are appended in the map's iteration order.
		List<Instance> rc = new ArrayList<Instance>();
		Set<Entry<String, List<Instance>>> instancesEntrySet = instances.entrySet();
		Iterator<Entry<String, List<Instance>>> instancesEntrySetIter = instancesEntrySet.iterator();
		Entry<String, List<Instance>> entry = null;
		while(instancesEntrySetIter.hasNext())
		{
			entry = instancesEntrySetIter.next();
			rc.addAll(entry.getValue());
		}
		return rc;
	}		
	

	/**
	 * Get list of all fully discovered server names
	 * @return a list of server names
	 */
	public List<String> getFullyDiscoveredServerNames()
	{
		return getServerNames(TopologyEntity.DiscoveryStatus.FULL);
	}

	private List<String> getServerNames(TopologyEntity.DiscoveryStatus status) 
	{
		// Returns null when the lookup fails; the failure is logged as a warning.
		List<String> rc = null;		
		ServerDAO serverDAO = AbstractADDAOFactory.getInstance().getServerDAO();
		ADDBContext context = null;
		try
		{
			context = AbstractADDAOFactory.getInstance().createContext();
			rc = serverDAO.getServerNames(context, status);
		}
		catch(ADException e)
		{
			ADLogger.focalLogger.log(Level.WARNING, "1005187", new Object[]{status}, e);			
		}
		finally
		{
			context.close();
		}
		return rc;
	}
	
	/**
	 * Get list of all partially discovered server names
	 * @return a list of server names
	 */
	public List<String> getPartiallyDiscoveredServerNames()
	{
		return getServerNames(TopologyEntity.DiscoveryStatus.PARTIAL);		
	}

	public void initServersWithI3SupportAndTechnologies(Map<String,Set<String>>technologiesMap, Map<String,I3Settings> i3SettingsMap)
	{
		ServerDAO serverDao = AbstractADDAOFactory.getInstance().getServerDAO();
		ADDBContext context = AbstractADDAOFactory.getInstance().createContext();
		try
		{
			// Errors are logged as warnings and not thrown, so the caller gets no sign of failure.
			serverDao.initServersWithI3SupportAndTechnologies(context, technologiesMap, i3SettingsMap);
		}
		catch(ADException e)
		{
			ADLogger.focalLogger.log(Level.WARNING, "1005206", null, e);
		}
		finally
		{
			if(context!= null)
			{
				context.close();
			}
		}
	}

	public Server getServer(String serverName) 
	{
		// Returns null when the lookup fails; the context is closed either way.
		Server rc = null;
		
		ServerDAO serverDAO = AbstractADDAOFactory.getInstance().getServerDAO();
		ADDBContext context = null;
		try
		{
			context = AbstractADDAOFactory.getInstance().createContext();
			rc = serverDAO.getCompleteServerByName(context, serverName);
		}
		catch(ADException e)
		{
			ADLogger.focalLogger.log(Level.WARNING, "1005186", new Object[]{serverName}, e);
		}
		finally
		{
			if(context != null)
			{
				context.close();
			}
		}

		return rc;
	}

	public List<Instance> getInstancesByTechnology(String technologyName) 
	{
		InstanceDAO instanceDAO = AbstractADDAOFactory.getInstance().getInstanceDAO();
		List<Instance> instancesRC = null;
		ADDBContext context = null;
		try 
		{
			context = AbstractADDAOFactory.getInstance().createContext();
			// Sorting is done by the DAO; returns null on failure.
			instancesRC = instanceDAO.getSortedInstancesByTechnology(context, technologyName);
		}
		catch (ADException e)
		{
			ADLogger.focalLogger.log(Level.WARNING, "1005191", new Object[]{technologyName}, e);			
		}
		finally
		{
			if(context != null)
			{
				context.close();
			}
		}

		return instancesRC;
	}

	public List<Instance> getServerInstances(String serverName) 
	{
		InstanceDAO instanceDAO = AbstractADDAOFactory.getInstance().getInstanceDAO();
		// Returns null on failure, after logging a warning.
		List<Instance> instancesRc = null;
		ADDBContext context = null;
		try
		{
			context = AbstractADDAOFactory.getInstance().createContext();
			instancesRc = instanceDAO.getServerInstances(context, serverName);
		} 
		catch (ADException e)
		{
			ADLogger.focalLogger.log(Level.WARNING, "1005188", new Object[]{serverName}, e);			
		}
		finally
		{
			if(context != null)
			{
				context.close();
			}
		}
		return instancesRc;		
	}
	
	public List<Instance> getInstancesByServerAndTechnology(String serverName,
			String technology) 
	{
		InstanceDAO instanceDAO = AbstractADDAOFactory.getInstance().getInstanceDAO();
		// Returns null on failure, after logging a warning.
		List<Instance> instancesRc = null;
		ADDBContext context = null;
		try
		{
			context = AbstractADDAOFactory.getInstance().createContext();
			instancesRc = instanceDAO.getInstancesByServerAndTechnology(context, serverName, technology);
		} 
		catch (ADException e)
		{
			ADLogger.focalLogger.log(Level.WARNING, "1005194", new Object[]{serverName, technology}, e);			
		}
		finally
		{
			if(context != null)
			{
				context.close();
			}
		}
		return instancesRc;		
	}
	
	public List<String> getIPsWithoutServerNames(List<String> ips)
	{
		// Returns null on failure, after logging a warning.
		List<String> rc = null;
		ADDBContext context = null;
		try
		{
			context = AbstractADDAOFactory.getInstance().createContext();				
			ServerDAO serverDAO = AbstractADDAOFactory.getInstance().getServerDAO();
			rc = serverDAO.getIPsWithoutServerNames(ips, context);
		}
		catch(ADException e)
		{
			ADLogger.focalLogger.log(Level.WARNING, "1005189", new Object[]{ips}, e);			
		}
		finally
		{
			if(context != null)
			{
				context.close();
			}
		}
		return rc;
	}

	public Connection[] getInstanceConnections(Instance instance) 
	{
		InstanceDAO instanceDAO = AbstractADDAOFactory.getInstance().getInstanceDAO();
		ADDBContext context = AbstractADDAOFactory.getInstance().createContext();
		// Starts as an empty array, so callers get length 0, not null, when there are no
		// connections or the lookup fails.
		Connection[] connections = new Connection[0];
		try
		{
			List<Connection>connectionsList = instanceDAO.getInstanceConnections(context, instance);
			if(connectionsList.size() > 0)
			{
				connections = new Connection[connectionsList.size()];
				connections = connectionsList.toArray(connections);
			}
		}
		catch(ADException e)
		{
			ADLogger.focalLogger.log(Level.WARNING, "1005198", null, e);			
		}
		finally
		{
			if(context != null)
			{
				context.close();
			}
		}

		return connections;
	}

	public void setSnapshotDirty(boolean dirty)
	{
		m_snapshotDirty = dirty;
	}
	
	public boolean isSnapshotDirty()
	{
		return m_snapshotDirty;
	}

	public static Connection[] groupConnections(Connection[] instanceConnections,
			Connection.ConnectionGroupingMethod connectionGroupingMethod) 
	{
		Connection[] groupedConnections;
		// Zero or one connection, or NO_GROUP, returns the same array object unchanged.
		if (instanceConnections.length <= 1 || connectionGroupingMethod == Connection.ConnectionGroupingMethod.NO_GROUP)
		{
			groupedConnections = instanceConnections;
		}
		else
		{
			// Insertion-ordered map: a later connection with the same key replaces the value but
			// keeps the key's first position. Example with GROUP_UNKNOWN_BY_SERVER: c1 to a socket
			// on server S, c2 to instance X and c3 to another socket on S give the keys S and X,
			// and the result is [c3, c2].
			Map<Object, Connection>instanceConnectionsMap = new LinkedHashMap<Object,Connection>();
			Object currConnectionKey;
			Connection currConnection;
			TopologyBasicEntity currRemoteEntity;
			
			currConnection = null;
			currRemoteEntity = null;
			currConnectionKey = null;
			
			for (int i = 0; i < instanceConnections.length; i++) 
			{
				currConnection = instanceConnections[i];
				currRemoteEntity = currConnection.getRemoteEntity();
				// Only socket endpoints are grouped by server name; instance endpoints, and all
				// endpoints under any other grouping method, are keyed by the entity itself, so
				// only equal entities collapse.
				if(connectionGroupingMethod == Connection.ConnectionGroupingMethod.GROUP_UNKNOWN_BY_SERVER &&
						currRemoteEntity instanceof ADSocket)
				{
					currConnectionKey = currRemoteEntity.getServerName();
				}
				else
				{
					currConnectionKey = currRemoteEntity;
				}
				instanceConnectionsMap.put(currConnectionKey, currConnection);
			}
			
			int numOfGroupedConnections = instanceConnectionsMap.values().size(); 
			groupedConnections = new Connection[numOfGroupedConnections];
			groupedConnections = instanceConnectionsMap.values().toArray(groupedConnections);
		}
		
		return groupedConnections;
	}

	
	public Map<Instance, Connection[]> getInstancesConnections()
	{
		InstanceDAO instanceDAO = AbstractADDAOFactory.getInstance().getInstanceDAO();
		Map<Instance, List<Connection>> instancesConnections = null;
		ADDBContext context = null;
		try
		{
			context = AbstractADDAOFactory.getInstance().createContext();
			instancesConnections = instanceDAO.getInstancesConnections(context);
		}
		catch(ADException e)
		{
			ADLogger.focalLogger.log(Level.WARNING, "1005198", null, e);			
		}
		finally
		{
			if(context != null)
			{
				context.close();
			}
		}
		
		// A failed query leaves instancesConnections null and gives an empty map.
		Map<Instance, Connection[]> rc = new HashMap<Instance, Connection[]>();
		if (instancesConnections != null)
		{
			Iterator<Map.Entry<Instance, List<Connection>>> entrySetIter = instancesConnections.entrySet().iterator();
			Map.Entry<Instance, List<Connection>>entry = null;
			Connection[] connectionsArr = null;
			List<Connection>currInstanceConnections = null;
			while(entrySetIter.hasNext())
			{
				entry = entrySetIter.next();
				currInstanceConnections = entry.getValue();
				connectionsArr = new Connection[currInstanceConnections.size()];
				connectionsArr = currInstanceConnections.toArray(connectionsArr);
				// Socket endpoints that share a server name collapse into one connection per
				// instance.
				connectionsArr = groupConnections(connectionsArr, Connection.ConnectionGroupingMethod.GROUP_UNKNOWN_BY_SERVER);
				rc.put(entry.getKey(), connectionsArr);
			}
		}
		return rc;
	}

	//Returns the cached snapshot unless it is missing or dirty, in which case it is rebuilt
	public TopologySnapshot getTopologySnapshot()
	{
		if (m_snapshot == null || isSnapshotDirty())
		{
			List<Connection> connectionsList = new ArrayList<Connection>(100);
			List<Instance> instancesWithConnectionsList = new ArrayList<Instance>();
			Map<Instance, Connection[]> instancesConnections = getInstancesConnections();
			
			Map.Entry<Instance, Connection[]> currEntry = null;
			Connection[] currInstanceConnections = null;
			Instance currInstance = null;
			Connection currConnection = null;
			Connection currConnectionForGraph = null;
			boolean currInstanceHasConnectionsForGraph;
			for(Iterator<Map.Entry<Instance, Connection[]>> instanceConnectionsIter = instancesConnections.entrySet().iterator(); 
			instanceConnectionsIter.hasNext();)
			{
				currEntry = instanceConnectionsIter.next();
				currInstance = currEntry.getKey();
				currInstanceConnections = currEntry.getValue();
				// An instance enters the snapshot only if at least one of its connections survives
				// getConnectionForGraph.
				currInstanceHasConnectionsForGraph = false;
				for(int j = 0; j < currInstanceConnections.length; j++)
				{
					currConnection = currInstanceConnections[j];
					currConnectionForGraph = getConnectionForGraph(currInstance, currConnection);
					if(currConnectionForGraph != null)
					{
						connectionsList.add(currConnectionForGraph);
						currInstanceHasConnectionsForGraph = true;							
					}
				}
				if(currInstanceHasConnectionsForGraph)
				{
					instancesWithConnectionsList.add(currInstance);
				}
			}
			Instance[] instancesWithConnections = new Instance[instancesWithConnectionsList.size()];
			instancesWithConnections = instancesWithConnectionsList.toArray(instancesWithConnections);
			Connection[] connections = new Connection[connectionsList.size()];
			connections = connectionsList.toArray(connections);
			
			m_snapshot = new TopologySnapshot(instancesWithConnections, connections);
			setSnapshotDirty(false);  //All the updating is done... the snapshot is not anymore dirty!
		}
		return m_snapshot;
	}

	private Connection getConnectionForGraph(Instance localInstance, 
			Connection connection)
	{
		Connection connectionForGraph = null;
		TopologyBasicEntity remoteEntity = connection.getRemoteEntity();
		// Instance endpoints are kept as they are. Other endpoints on a server defined in
		// ServersSettings give null and are left out of the graph, while those on undefined
		// servers become a clone whose local side is the instance and whose remote side is a new
		// PARTIAL Server with that server's name.
		if(remoteEntity instanceof Instance)
		{
			connectionForGraph = connection;
		}
		else
		{
			String remoteServerName = remoteEntity.getServerName();
			boolean remoteServerDefined = ServersSettings.getInstance().isServerDefined(remoteServerName);
			if(!remoteServerDefined)
			{
				connectionForGraph = (Connection)connection.clone();
				Server remoteServer = new Server(remoteServerName,
						TopologyEntity.DiscoveryStatus.PARTIAL);
				connectionForGraph.setLocalEntity(localInstance);
				connectionForGraph.setRemoteEntity(remoteServer);
			}
		}
		
		return connectionForGraph;
	}

	//Only the legacy detector result cache of the singleton is serialized
	private void writeObject(ObjectOutputStream out) throws IOException 
	{
		// Writes the singleton's cache map rather than this object's fields, and writes no default
		// field data.
		out.writeObject(m_topology.m_legacyDetectorResultCache);		
	}
	
	//Restores the legacy detector result cache into the singleton
	@SuppressWarnings("unchecked")
	private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException 
	{
		// getInstance must have been called first, since this stores into the singleton, not into
		// the object being read, and it replaces the singleton's current cache entirely.
		m_topology.m_legacyDetectorResultCache =  (Map<LegacyDetectorParams, LegacyDetectorResult>) in.readObject();
	}

	/**
	  * Get the server details corresponding to given IP address
	  * @param ip ip for which server is needed
     * @return server details
     */
	public Server getServerByIP(String ip) 
	{
		// Returns null when the lookup fails; the warning is logged.
		Server rc = null;
		ServerDAO serverDAO = AbstractADDAOFactory.getInstance().getServerDAO();
		ADDBContext context = null;
		try
		{
			context = AbstractADDAOFactory.getInstance().createContext();
			rc = serverDAO.getServerByIP(context, ip);
		}
		catch(ADException e)
		{
			ADLogger.focalLogger.log(Level.WARNING, "1005193", new Object[]{ip}, e);
		}
		finally
		{
			if (context != null)
                context.close();
        }
		return rc;		
	}

	/**
	 * Find the servers that are defined in topology by their IPs
	 * @param ips set of ips to query
	 * @return map of IPs to server names
	 */
	public Map<String,String> getServersNamesByIPs(String[] ips)
	{
		// Nothing is caught here: a failure reaches the caller, and finally still closes the
		// context.
		ADDBContext context = null;
		try
		{
			context = AbstractADDAOFactory.getInstance().createContext();				
			ServerDAO serverDao = AbstractADDAOFactory.getInstance().getServerDAO();
			return serverDao.getServersNamesByIPs(context,ips);
		}
		finally
		{
			if(context != null)
			{
				context.close();
			}
		}
	}	
	
	
	public List<Object[]> getI3FPMonitoringServerURLs(String[] ips) throws ADException{
		// ADException from the DAO goes to the caller; the context is closed either way.
		ADDBContext context = null;
		try
		{
			context = AbstractADDAOFactory.getInstance().createContext();				
			I3FPInstanceServerDAO iisDAO = AbstractADDAOFactory.getInstance().getI3FPInstanceServerDAO();
			List<Object[]>urls = iisDAO.getI3FPMonitoringServerURLs(context, ips);
			return urls;
		}
		finally
		{
			if(context != null)
			{
				context.close();
			}
		}
		
	}
	
	public Map<String, Set<String>> getI3AndMonitoredServers() throws ADException{
		// As above, DAO failures go to the caller and the context is always closed.
		ADDBContext context = null;
		try
		{
			context = AbstractADDAOFactory.getInstance().createContext();				
			I3FPInstanceServerDAO iisDAO = AbstractADDAOFactory.getInstance().getI3FPInstanceServerDAO();
			return iisDAO.getI3AndMonitoredServers(context);
		}
		finally
		{
			if(context != null)
			{
				context.close();
			}
		}
		
	}
	
	public void setI3MonitoredServers(String i3InstanceServer, Set<String> monitoredServers)
	{        	
		m_i3MonitoredServersCache.setI3MonitoredServers(i3InstanceServer, monitoredServers);
	}
	
	public boolean isMonitoredByI3(String serverName){  
		return m_i3MonitoredServersCache.isMonitoredByI3(serverName);
	}
	
	/**
	 * Deletes the topology data by running the createSchema.bat script, and also clears the I3 monitored servers cache.
	 * 
	 * @return The output of running the script 
	 * @throws Exception
	 */
	public String deleteTopology() throws Exception
	{
		String output = "";
		// The script path is relative, so it resolves against the process working directory; the
		// cache is cleared and the snapshot marked dirty only after the command returns, and not
		// at all if it throws.
		output = RuntimeUtil.runCommand("./products/auto-discovery/bin/createSchema.bat", true);
		m_i3MonitoredServersCache.deleteCache();
		// Marks the singleton's flag, which is this object's own unless shutdownAD has run since.
		Topology.getInstance().setSnapshotDirty(true);
		return output;
	}
	
	public void setServerIPs(String serverName, String[] ips)
	{
		m_i3MonitoredServersCache.setServerIPs(serverName, ips);
	}
	
	public List<String[]> getI3ProductsInstanceSupportMatrix(Instance instance) throws ADException{
		
		ADDBContext context = null;
		try
		{
			context = AbstractADDAOFactory.getInstance().createContext();				
			SupportMatrixDAO smDAO = AbstractADDAOFactory.getInstance().getSupportMatrixDAO();
			List<String[]>instanceSupport = smDAO.getI3ProductsInstanceSupportMatrix(context, instance);
			return instanceSupport;
		}
		finally
		{
			if(context != null)
			{
				context.close();
			}
		}		
	}

	/**
	 * Hosts with an I3 listener, keyed by HostsTransportCache.getKey(serverId, hostName). Though
	 * declared here, it is set by the field initializers, which run before the constructor body,
	 * so it exists before any method uses it; changes go through synchronized methods.
	 */
	private Map<String, I3Host> m_I3ListenerHosts = new HashMap<String, I3Host>();
	
   public synchronized boolean isHostWithI3Listener(String hostName)
   {
	   // A null server ID gives the key used by every one-argument overload here.
	   return isHostWithI3Listener(null, hostName);
   }
   
   public synchronized boolean isHostWithI3Listener(Integer serverId, String hostName)
   {
       return m_I3ListenerHosts.containsKey(HostsTransportCache.getKey(serverId,hostName));       
   }
   
   public synchronized void i3ListenerInstalled(Integer serverId, String hostName, 
		   int port, String platformFlavor, String os, String version, String bits)
   {
	   // The flavor stored is the result of EnhancedString.lower, and that is what getServerOSType
	   // later returns; an existing entry under the same key is replaced.
	   platformFlavor = EnhancedString.lower(platformFlavor);
	   I3Host newHost = new I3Host(serverId, hostName, port, platformFlavor, os, version, bits);
	   m_I3ListenerHosts.put(HostsTransportCache.getKey(serverId, hostName), newHost);
	   ADLogger.focalLogger.log(Level.FINER,ADLogger.NO_RESOURCE,"New i3 listener host was added on: " + newHost,null);
   }
   public synchronized void i3ListenerInstalled(
           String hostName, int port, String platformFlavor, String os, String version, String bits)
   {
	   i3ListenerInstalled(null, hostName, port, platformFlavor, os, version, bits);
   }
   
   public void i3ListenerRemoved(String hostName) throws ADException	
   {
	   // Not synchronized itself, but the overload it calls takes the lock.
	   i3ListenerRemoved(null, hostName);
   }
	   
   public synchronized void i3ListenerRemoved(Integer serverId, String hostName) throws ADException
   {
       // Removing an unknown host only logs at FINER.
       I3Host hostToRemove = m_I3ListenerHosts.remove(HostsTransportCache.getKey(serverId, hostName));
       if (hostToRemove != null)
       {
    	   ADLogger.focalLogger.log(Level.FINER,ADLogger.NO_RESOURCE,
               "I3 listener (BA) host was removed from server: " + hostName,null);
       }
       else
       {
    	   ADLogger.focalLogger.log(Level.FINER,ADLogger.NO_RESOURCE,
               "I3 listener (BA) host was asked to be removed from: " + hostName +
               " but it doesn't exist in topology",null);
       }
   }
   
   
   public synchronized void renameI3Listener(Integer serverId, String oldHostName, String newHostName) throws ADException
   {
	   I3Host i3Host = getI3Host(serverId, oldHostName);
       if (i3Host != null)
       {
    	   // Both steps run under the object lock, which is reentrant, so other synchronized
    	   // methods never see the host missing between removal and re-install. Port, flavor, OS,
    	   // version and bits are copied, and the flavor passes through EnhancedString.lower
    	   // again.
    	   i3ListenerRemoved(serverId, oldHostName);
    	   i3ListenerInstalled(serverId, newHostName, i3Host.getPort(), 
    			   i3Host.getPlatformFlavor(), i3Host.getOs(), i3Host.getVersion(), i3Host.getBits());           
       }
       else
       {
    	   ADLogger.focalLogger.log(Level.FINER,ADLogger.NO_RESOURCE,
               "I3 listener (BA) host was asked to be rename from: " + oldHostName + " to " + newHostName +
               " but it doesn't exist in topology",null);
       }
   }
   
   public synchronized void renameI3Listener(String oldHostName, String newHostName) throws ADException
   {
	   renameI3Listener(null, oldHostName, newHostName);
   }
   
   
   public void startRenamingI3Listener(Integer serverId, String oldHostName, String newHostName) throws ADException
   {
	   I3Host i3Host = getI3Host(serverId, oldHostName);
       if (i3Host != null)
       {
    	   // Adds the host under the new name but leaves the old entry, so both names resolve
    	   // until the old one is removed by renameI3Listener or i3ListenerRemoved.
    	   i3ListenerInstalled(serverId, newHostName, i3Host.getPort(), 
    			   i3Host.getPlatformFlavor(), i3Host.getOs(), i3Host.getVersion(), i3Host.getBits());           
       }
       else
       {
    	   ADLogger.focalLogger.log(Level.FINER,ADLogger.NO_RESOURCE,
               "I3 listener (BA) host was asked to be rename from: " + oldHostName + " to " + newHostName +
               " but it doesn't exist in topology",null);
       }
   }   
   

   public void startRenamingI3Listener(String oldHostName, String newHostName) throws ADException
   {
	   startRenamingI3Listener(null, oldHostName, newHostName);
   }
   
public void serverRemovedFromI3(String hostName) throws ADException
   {
   }
   
   public void serverDefinedInI3(String hostName, String technologyContext)
   {
   		
   }

	public int getI3ListenerPort(String hostName)
	{
		int port;
		// The lookup uses hostName itself as the key, not HostsTransportCache.getKey; -1 means no
		// entry under that key.
		I3Host host = m_I3ListenerHosts.get(hostName);
		if (host == null)
		{
			port = -1;
		}
		else
		{
			port = host.getPort();
		}
		return port;
	}
	
	public Map<String, I3Host> getI3HostsList()
	{
		// Returns the live map, not a copy, so callers see later changes and their own edits
		// change this object.
		return m_I3ListenerHosts;
	}
	
	public I3Host getI3Host(String hostName)
	{
		return getI3Host(null, hostName);
	}
	
	public I3Host getI3Host(Integer serverId, String hostName)
	{
		// Returns null when no listener host is stored under that key.
		return m_I3ListenerHosts.get(HostsTransportCache.getKey(serverId, hostName));
	}
	
	public synchronized void clearI3ListenersList()
	{
		// Drops every registered listener host; getServerOSType then falls back to server settings
		// for each host.
		m_I3ListenerHosts.clear();
	}		
}
