package com.sydalia.autodiscovery.detectors;

import com.sydalia.autodiscovery.client.ADException;
import com.sydalia.autodiscovery.engine.ADExecutorResult;
import com.sydalia.autodiscovery.topology.ADSocket;
import com.sydalia.autodiscovery.topology.Connection;
import com.sydalia.autodiscovery.topology.Instance;
import com.sydalia.autodiscovery.topology.Server;

import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Interface that any response holding class must implement.
 * Each framework must implement (extend) this interface with specific fields that hold framework specific data
 */
public interface DetectorResponse extends ADExecutorResult {
    /**
     * AbstractHostDetector compares the entry's response type with these constants ignoring case.
     * Any value other than I3_LEGACY_RESPONSE_TYPE falls back to an XML response, so this constant
     * is never compared directly.
     */
    public static final String I3_XML_RESPONSE_TYPE = "XMLFormat";
    /**
     * The only value that selects I3LegacyDetectorResponse. Case differences in the detector entry
     * still match.
     */
    public static final String I3_LEGACY_RESPONSE_TYPE = "i3Legacy";

    /**
     * Add an instance. The instance should have a serverName property set
     *
     * @param instance the instance to add
     */
    public void addInstance(Instance instance);

    /**
     * Add a i3 error
     *
     * @param error the error to add
     */
    public void addI3Error(I3Error error);

    /**
     * Get the response start date.
     * @return Date response start date
     */
    public Date getDetectionStartTime();

    /**
     * Set response start date
     */
    public void setDetectionStartTime();

    /**
     * Set response end date
     */
    public void setDetectionEndTime();

    /**
     * Get response end date.
     * @return Date response end date
     */
    public Date getDetectionEndTime();

    /**
     * Adds the passed detector response to this object
     * @param detectorResponse the response to merge into this one
     */
    public void addDetectorResponse(DetectorResponse detectorResponse) throws ADException;

    /**
     * Get all instances per server name
     *
     * @return Map<String, List<Instance>> Key is the server name
     */
    public Map<String, List<Instance>> getInstances();

    /**
     * Get all instances from a specific server with specific product name
     *
     * @param serverName  The server name
     * @param productName The product name - pms, tuxedo ...
     * @return All the instances
     */
    public List<Instance> getServerProductInstances(String serverName, String productName);

    /**
     * Get the i3 error. If no i3 error was set this method will return null
     *
     * @return The i3 error
     */
    public I3Error getI3Error();

    /**
     * Sets the total probe execution time
     *
     * @param probeExecutionTimes the probe execution times
     */
    public void setTotalProbeExecutionTime(Map<String, String> probeExecutionTimes);

    /**
     * Gets the total probes execution time
     *
     * @return Returns the total execution time
     */
    public Map<String, String> getTotalProbeExecutionTimes();

    /**
     * Set OS type of the target host
     *
     * @param osType OS type of the target host
     */
    public void setTargetOSType(String osType);

    /**
     * Get OS type of the target host
     *
     * @return osType
     */
    public String getTargetOSType();

    /**
     * Gets the partial failure
     *
     * @param msgCode message code of the detector entry
     * @return Returns null if we have success otherwise it contains an error message (can be partial failure).
     */
    public String getPartialFailure(String msgCode);

    /**
     * Returns whether the technology was found
     *
     * @param serverName Server names
     * @param technology The technology - PMS, etc.
     * @return True if the technology was found in the specific server
     */
    public boolean isTechnologyFound(String serverName, String technology);

    /**
     * Add a server
     *
     * @param server The server to add
     */
    public void addServer(Server server);

    /**
     * Get all the discovered servers
     *
     * @return List of Server that were added
     */
    public List<Server> getServers();

    /**
     * Add connections that were discovered by connection probes
     *
     * @param connections List of Connection
     */
    public void addConnections(List<? extends Connection> connections);

    /**
     * Get the discovered connections
     *
     * @return List of Connection
     */
    public List<Connection> getConnections();

    /**
     * Get a map of client sockets from the host, that were discovered by Local Connections probe. The key is a socket's inode id.
     *
     * @return map of sockets
     */
    public Map<Integer, ADSocket> getLocalSockets();

    /**
     * Get a map of server sockets from remote servers
     *
     * @return map of sockets
     */
    public Map<Integer, ADSocket> getRemoteSockets();


    /**
     * Get the server by given serverName
     *
     * @param serverName - hostname of the server to get
     * @return Server if found. null - otherwise
     */
    public Server getServer(String serverName);

    /**
     * Add client sockets from current host, discovered by Connections probe. The key is a socket's inode id.
     *
     * @param sockets the sockets map
     */
    public void addLocalSockets(Map<Integer, ADSocket> sockets);

    /**
     * Add sockets from remote server, discovered by probe. The key is a socket's inode id.
     *
     * @param sockets map of sockets
     */
    public void addRemoteSockets(Map<Integer, ADSocket> sockets);

    /**
     * Get set of technologies found on a given server
     *
     * @param serverName - hostname of the server to get technologies from
     * @return Set of String: technology names
     */
    public Set<String> getTechnologies(String serverName);
}
