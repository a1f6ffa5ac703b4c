/*
 * Implements ServerDAO without touching any database: the void methods do nothing, and every
 * method that returns something returns null whatever its arguments are. Code that runs against it
 * must treat a null list or map as a possible result, because it will not get the empty
 * collections that some other implementations return for no data.
 */
package com.sydalia.autodiscovery.topology.dao;

import com.sydalia.autodiscovery.client.ADException;
import com.sydalia.autodiscovery.gui.discoverServers.topology.tree.I3Settings;
import com.sydalia.autodiscovery.topology.Server;
import com.sydalia.autodiscovery.topology.TopologyEntity;

import java.util.List;
import java.util.Map;
import java.util.Set;

public class ServerDAOStub implements ServerDAO {

    public void deleteServers(ADDBContext context, List<Server> serversToDelete) throws ADException {
    }

	/**
	 * Returns null rather than an empty list, so a caller that iterates over the result without a
	 * null check fails here.
	 */
	public List<Server> getMatchingServers(ADDBContext context, Server fullServer) throws ADException {
		return null;
	}

	public Server getServerByIP(ADDBContext context, String ip) throws ADException {
		return null;
	}

	public void initServersWithI3SupportAndTechnologies(ADDBContext context, Map<String, Set<String>> technologiesMap, Map<String, I3Settings> settingsMap) throws ADException {
	}

	public void saveFullyDiscoveredServer(ADDBContext context, Server server) throws ADException {
	}

	public void saveNewPartialServers(ADDBContext context, List<Server> partialServers) throws ADException {
	}

	public List<String> getServerNames(ADDBContext context, TopologyEntity.DiscoveryStatus status) throws ADException {
		return null;
	}

	public Server getCompleteServerByName(ADDBContext context, String serverName) throws ADException {
		return null;
	}

	public List<String> getIPsWithoutServerNames(List<String> ips, ADDBContext context)
			throws ADException {
		return null;
	}

    public Map<String, String> getServersNamesByIPs(ADDBContext context, String[] ips) {
        return null;
    }

}
