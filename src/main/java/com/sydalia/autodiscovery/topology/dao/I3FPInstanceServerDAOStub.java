/*
 * Implements I3FPInstanceServerDAO without touching the context or the database: each call returns
 * a new empty list or map, never null, so callers can iterate the result without a null check.
 */
package com.sydalia.autodiscovery.topology.dao;

import com.sydalia.autodiscovery.client.ADException;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class I3FPInstanceServerDAOStub implements I3FPInstanceServerDAO {

	public List<Object[]> getI3FPMonitoringServerURLs(ADDBContext context, String[] ips) throws ADException {
		return new ArrayList<Object[]>();
	}

	public Map<String, Set<String>> getI3AndMonitoredServers(ADDBContext context) throws ADException {
		return new HashMap<String, Set<String>>();
	}

}
