package com.sydalia.autodiscovery.topology.dao;

import com.sydalia.autodiscovery.client.ADException;

import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Interface for DAO implementations that deals with the i3fb data sources.
 */
public interface I3FPInstanceServerDAO extends ADDAO {
	
	/** Load the I3FB monitoring server URLs for the given hosts.
	 * @param context DB Session Wrapper
	 * @param hosts - List of host names of i3 servers from whom data sources should be loaded
	 * @return The loaded i3FB data sources.
	 * @throws ADException - Thrown when could not perform query
	 */
	List<Object[]> getI3FPMonitoringServerURLs(ADDBContext context, String[] hosts) throws ADException;

	
	/** Get Map of I3Server (which contains I3FB) to the list of servers the he monitors.
	 * @param context - DB Session Wrapper.
	 * @return Map of I3Server (which contains I3FB) to the list of servers the he monitors.
	 * @throws ADException - Thrown in case when could not execute queries to the DB.
	 */
	Map<String, Set<String>> getI3AndMonitoredServers(ADDBContext context) throws ADException;

}
