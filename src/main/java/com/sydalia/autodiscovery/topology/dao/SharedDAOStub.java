package com.sydalia.autodiscovery.topology.dao;

import com.sydalia.autodiscovery.client.ADException;
import com.sydalia.autodiscovery.topology.TopologyEntity;

/**
 * Without a store the properties held in memory are all there is, so nothing is loaded.
 */
public class SharedDAOStub implements SharedDAO {
	public void initEntityProperties(ADDBContext context, TopologyEntity entity) throws ADException {
	}
}
