package com.sydalia.autodiscovery.detectors;

import com.sydalia.autodiscovery.client.ADException;
import com.sydalia.autodiscovery.topology.ADSocket;
import com.sydalia.autodiscovery.topology.Connection;
import com.sydalia.autodiscovery.topology.Instance;
import com.sydalia.autodiscovery.topology.Server;
import com.sydalia.autodiscovery.topology.TopologyEntity;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;
import java.util.TreeMap;

/**
 * Class holding a framework-specific response retrieved from a discovered host.
 */
public abstract class AbstractDetectorResponse implements DetectorResponse {
    //Key - server name.
    //This map holds all the instances discovered on all servers
    private Map<String, List<Instance>> m_instances = new TreeMap<String, List<Instance>>();

    /**
     * Stays null when the no-argument constructor is used.
     */
    private String m_technology;

    private I3Error m_i3Error;

    private Date m_detectionStartTime = null;
    private Date m_detectionEndTime = null;

    /**
     * Set all at once by the detector after probing; null until then.
     */
    private Map<String, String> m_totalProbeExecutionTimes;
    private String m_targetOSType;

    /**
     * Keyed by Server.getMainServerName(); addServer decides which entry survives for a name.
     */
    private Map<String, Server> m_servers = new HashMap<>();

    private List<Connection> m_connections = new ArrayList<>();

    /**
     * A later socket with the same key overwrites an earlier one, both here and when merging
     * responses.
     */
    private Map<Integer, ADSocket> m_localSockets = new HashMap<>();
    private Map<Integer, ADSocket> m_remoteSockets = new HashMap<>();

    /**
     * Property keys on Instance. VERSION is copied to DETECTED_VERSION whenever an instance is
     * added.
     */
    public static final String HOME_DIRECTORY = "homeDir";
    public static final String VERSION = "version";
    public static final String DETECTED_VERSION = "adDetectedVersion";
    public static final String VERSION_NUM_BITS = "versionBitsNum";
    public static final String PORTS = "ports";

    /**
     * Creates a response which manages instances of the given technology
     *
     * @param technology The technology of the instances that will be managed
     */
    public AbstractDetectorResponse(String technology) {
        this.m_technology = technology;
    }

    /**
     * Leaves the technology null, so getTechnology returns null.
     */
    public AbstractDetectorResponse() {
    }

    /**
     * Returns the type of this detector response
     *
     * @return The type of this detector response
     */
    public String getTechnology() {
        return m_technology;
    }

    /**
     * Add an instance.
     *
     * @param instance the instance to add, keyed by its server name
     */
    public void addInstance(Instance instance) {
        //transfer the version property to 'adDetectedVersion'
        String version = instance.getProperty(VERSION);
        // The original "version" property is kept. Only a copy is written under
        // "adDetectedVersion", overwriting any value already there.
        if (version != null) {
            instance.setProperty(DETECTED_VERSION, version);
        }
        // The server name is the map key. m_instances is a TreeMap with natural ordering, so a
        // null server name throws NullPointerException. Adding the same instance twice keeps both
        // entries.
        String key = instance.getServerName();
        List<Instance> instances = m_instances.get(key);

        if (instances == null) {
            instances = new ArrayList<>();
            instances.add(instance);
            m_instances.put(key, instances);
        } else {
            instances.add(instance);
        }
    }

    /**
     * Sets the I3Error
     *
     * @param error the error to keep
     */
    public void addI3Error(I3Error error) {
        m_i3Error = error;
    }

    /**
     * Gets the I3 Error
     *
     * @return The I3 error
     */
    public I3Error getI3Error() {
        return m_i3Error;
    }

    /**
     * Returns all the instances found on all servers
     *
     * @return map of instances, keyed by server name
     */
    public Map<String, List<Instance>> getInstances() {
        // The live map is returned, so changes made by callers alter this response.
        return m_instances;
    }

    /**
     * Returns all the instances based on server and product names.
     *
     * @param serverName  The server name
     * @param productName The product name - for example: PMS
     * @return All the instances from given server and product name
     */
    public List<Instance> getServerProductInstances(String serverName, String productName) {
        //Result object
        List<Instance> rc = new ArrayList<>();
        // Matching uses equals on productName, so it is case-sensitive, unlike isTechnologyFound.
        List<Instance> instances = m_instances.get(serverName);
        if (instances == null) {
            return rc;
        }
        for (Instance instance : instances) {
            String instanceProductName = instance.getProperty("productName");
            if (instanceProductName != null && instanceProductName.equals(productName)) {
                rc.add(instance);
            }
        }
        return rc;
    }

    /**
     * Get the instances on specified server hostname
     *
     * @param hostName server name
     * @return List of Instance's
     */
    public List<com.sydalia.autodiscovery.topology.Instance> getInstancesOnServer(String hostName) {
        // Returns null, not an empty list, for a server with no instances.
        return m_instances.get(hostName);
    }

    /**
     * Sets the detection start time based on the current time
     */
    public void setDetectionStartTime() {
        m_detectionStartTime = new Date();
    }

    /**
     * Returns the detection start time
     *
     * @return Returns the detection start time
     */
    public Date getDetectionStartTime() {
        return m_detectionStartTime;
    }

    public abstract String toString();

    /**
     * Sets the probe execution time
     *
     * @param probeExecutionTimes the probe execution times
     */
    public void setTotalProbeExecutionTime(Map<String, String> probeExecutionTimes) {
        m_totalProbeExecutionTimes = probeExecutionTimes;
    }

    /**
     * Gets the total probe execution time
     *
     * @return Returns the total execution time
     */
    public Map<String, String> getTotalProbeExecutionTimes() {
        return m_totalProbeExecutionTimes;
    }

    /**
     * Sets the detection end time based on the current time
     */
    public void setDetectionEndTime() {
        m_detectionEndTime = new Date();
    }

    /**
     * Returns the detection end time
     *
     * @return Returns the detection end time
     */
    public Date getDetectionEndTime() {
        return m_detectionEndTime;
    }

    /**
     * Set OS type of the target host
     * @param osType OS type of the target host
     */
    public void setTargetOSType(String osType){
        m_targetOSType = osType;
    }

    /**
     * Get OS type of the target host
     * @return osType
     */
    public String getTargetOSType(){
        return m_targetOSType;
    }

    public String getPartialFailure(String msgCode) {
        StringBuffer rc = new StringBuffer();
        try {
            DetectorsFactory factory = DetectorsFactory.getDetectorsFactory();
            String targetOSType   = m_targetOSType;
            DetectorEntry detectorEntry = factory.getDetectorEntry(msgCode, targetOSType);
            // Each listed property must be present and non-empty on every instance.
            String[] requriedOutProperties = detectorEntry.getRequiredOutProperties();

            // Check each instance and look for required output properties
            Iterator<Entry<String, List<Instance>>> serversIterator = m_instances.entrySet().iterator();
            while (serversIterator.hasNext()) {
                Entry<String, List<Instance>> entry = serversIterator.next();
                String serverName = entry.getKey();
                List<Instance> currServerInstances = entry.getValue();
                int currNumOfInstances = currServerInstances.size();

                for (int i = 0; i < currNumOfInstances; i++) {
                    String missingInstanceProperties = "";
                    Instance currInstance = currServerInstances.get(i);
                    for (int j = 0; j < requriedOutProperties.length; j++) {
                        String property = currInstance.getProperty(requriedOutProperties[j]);
                        if (property == null || property.equals("")) {
                            // Each missing name is followed by ", ". For example, missing homeDir
                            // and version gives "homeDir, version, ".
                            missingInstanceProperties = missingInstanceProperties + requriedOutProperties[j] + ", ";
                        }
                    }

                    // One line per instance that has gaps; an instance with every property adds
                    // nothing.
                    if (missingInstanceProperties.length() > 0) {
                        rc.append("Required output properties:" + missingInstanceProperties +
                                " were not found for instance:" + currInstance + " on server:" + serverName + "\n");
                    }
                }
            }
        } catch (ADException e) {
            // Only the factory failure is reported in this case; nothing about instances is added.
            rc.append("Unable to load detectors factory");
        }

        // Null means nothing was missing, which is the success result promised by
        // DetectorResponse.
        if (rc.length() == 0){
            return null;
        }

        return rc.toString();
    }

    public String getResultStr(){
        return toString();
    }

    public void addDetectorResponse(DetectorResponse detectorResponse) throws ADException {
        // Sockets merge with putAll, so entries from the passed response replace ones here with
        // the same inode key.
        this.addConnections(detectorResponse.getConnections());
        this.addServers(detectorResponse.getServers());
        this.addLocalSockets(detectorResponse.getLocalSockets());
        this.addRemoteSockets(detectorResponse.getRemoteSockets());

        Map<String, List<Instance>> instancesForServers = detectorResponse.getInstances();
        Set<Entry<String, List<Instance>>> entrySet = instancesForServers.entrySet();
        String hostName = null;
        Iterator<Entry<String, List<Instance>>> iter = entrySet.iterator();
        while (iter.hasNext()) {
            Entry<String, List<Instance>> entry = iter.next();
            hostName = entry.getKey();
            // Null keys are skipped because m_instances is a TreeMap and cannot hold them.
            if (hostName != null) {
                List<Instance> instancesListForServer = m_instances.get(hostName);
                if (instancesListForServer != null) {
                    // Lists for a known server are appended, so duplicates are not removed.
                    instancesListForServer.addAll(instancesForServers.get(hostName));
                }
                else {
                    // A server new to this response takes the passed response's list object
                    // itself, so later additions here also show up there.
                    m_instances.put(hostName, entry.getValue());
                }
            }
        }
    }

    /**
     * Each server goes through addServer, so the FULL-over-PARTIAL rule also applies to merged
     * servers.
     */
    private void addServers(List<Server> servers) {
        if (servers != null) {
            Iterator<Server> iter = servers.iterator();
            while (iter.hasNext()) {
                Server server = iter.next();
                this.addServer(server);
            }
        }
    }

    public boolean isTechnologyFound(String serverName, String technology) {

        boolean rc = false;
        List<Instance> instancesListForServer = m_instances.get(serverName);
        if (instancesListForServer != null)    // means that at least one instance was found for this server name
        {
            for (Iterator iterator = instancesListForServer.iterator(); iterator.hasNext(); ) {
                Instance instance = (Instance) iterator.next();
                // Compared with productName ignoring case; technology must not be null. The loop
                // stops at the first match.
                rc = technology.equalsIgnoreCase(instance.getProperty("productName"));
                if (rc) // technology was found
                    break;
            }
        }

        return rc;

    }

    /**
     * Add server to list of servers, discovered by detectors and probes
     * @param server - new server instance
     */
    public void addServer(Server server) {
        //need to check if the same server (hostname) has already been added to the collection
        //if so, need to replace it with new server based on the availability of rich info
        //i.e. if m_servers.get(serverName) returns null - add the server
        //if a partial server is in the map and this is a FULL server - replace the map's object
        //if a FULL server exists, and we get a Partial server - don't replace

        String serverName = server.getMainServerName();

        Server serverExists = m_servers.get(serverName);

        boolean addServer = false;

        // The first server for a name is always kept. After that only a FULL server replaces it,
        // so a later FULL also replaces an earlier FULL.
        if (serverExists == null)
            addServer = true;
        else
            addServer = (server.getDiscoveryStatus() == TopologyEntity.DiscoveryStatus.FULL);

        if (addServer)
            m_servers.put(serverName, server);
    }

    /**
     * Gets all the server
     * @return List of Server's
     */
    public List<Server> getServers() {
        // A new list on each call, but it holds the same Server objects kept here.
        return new ArrayList<>(m_servers.values());
    }

    /**
     * Add connections that were discovered by Connection probe
     * @param connections list of Connection
     */
    public void addConnections(List<? extends Connection> connections)
    {
        m_connections.addAll(connections);
    }

    /**
     * Get the discovered connections
     *
     * @return List of Connection
     */
    public List<Connection> getConnections()
    {
        // The live list is returned, not a copy.
        return m_connections;
    }

    /**
     * Add client sockets from current host, discovered by Connections probe. The key is a socket's inode id.
     *
     * @param sockets the sockets map
     */
    public void addLocalSockets(Map<Integer, ADSocket> sockets)
    {
        m_localSockets.putAll(sockets);
    }

    /**
     * Get a map of client sockets from the host, that were discovered by Connections probe. The key is a socket's inode id.
     *
     * @return map of sockets
     */
    public Map<Integer, ADSocket> getLocalSockets()
    {
        return m_localSockets;
    }
    /**
     * Get a map of server sockets from remote servers
     *
     * @return map of sockets
     */
    public Map<Integer, ADSocket> getRemoteSockets()
    {
        return m_remoteSockets;
    }
    /**
     * Add sockets from remote server, discovered by probe. The key is a socket's inode id.
     *
     * @param sockets map of sockets
     */
    public void addRemoteSockets(Map<Integer, ADSocket> sockets)
    {
        m_remoteSockets.putAll(sockets);
    }

    /**
     * Get the server by given serverName
     *
     * @param serverName - hostname of the server to get
     * @return Server if found. null - otherwise
     */
    public Server getServer(String serverName) {
        return m_servers.get(serverName);
    }

    /**
     * Get set of technologies found on a given server
     * @param serverName - hostname of the server to get technologies from
     * @return Set of String: technology names
     */
    public Set<String> getTechnologies(String serverName) {
        Set<String> rc = new HashSet<>();
        List<Instance> instances = m_instances.get(serverName);
        if (instances != null) {
            for (Instance instance : instances) {
                // An instance without productName adds null to the set.
                rc.add(instance.getProperty("productName"));
            }
        }
        return rc;
    }

    public DetectorResponse getResultDetectorResponse() {
        // This base response returns itself.
        return this;
    }
}
