/*
 * Contract for storing and reading Server records: names by discovery status, lookups by name or
 * IP, saving partial and fully discovered servers, deleting, matching, and loading monitoring
 * settings. All methods except getServersNamesByIPs declare ADException.
 */
package com.sydalia.autodiscovery.topology.dao;

import com.sydalia.autodiscovery.client.ADException;
import com.sydalia.autodiscovery.gui.discoverServers.topology.tree.I3Settings;
import com.sydalia.autodiscovery.topology.Server;
import com.sydalia.autodiscovery.topology.TopologyEntity;

import java.util.List;
import java.util.Map;
import java.util.Set;

public interface ServerDAO extends ADDAO{
	public List<String> getServerNames(ADDBContext aDDBContext, TopologyEntity.DiscoveryStatus status) throws ADException;


	public List<String> getIPsWithoutServerNames(List<String> foundLocalIP, ADDBContext aDDBContext) throws ADException;

	public Server getCompleteServerByName(ADDBContext context, String serverName) throws ADException;
	
	public Server getServerByIP(ADDBContext context, String ip) throws ADException;

	public void saveNewPartialServers(ADDBContext aDDBContext, List<Server> servers) throws ADException;

	public void deleteServers(ADDBContext aDDBContext, List<Server> serversToDelete) throws ADException;

	public void saveFullyDiscoveredServer(ADDBContext context, Server server) throws ADException;
	
	public List<Server> getMatchingServers(ADDBContext context, Server server) throws ADException;
	/**
	 * i3MonitoredServers has the same shape as the result of
	 * I3FPInstanceServerDAO.getI3AndMonitoredServers: a main server name mapped to its monitored
	 * server names or IPs.
	 */
	public void initServersWithI3SupportAndTechnologies(ADDBContext context, Map<String, Set<String>> i3MonitoredServers, Map<String, I3Settings> i3Settings) throws ADException;

	/**
	 * Declares no checked exception, so an implementation must handle database failures itself or
	 * throw an unchecked exception.
	 */
	public Map<String, String> getServersNamesByIPs(ADDBContext context, String[] ips);

}
