package com.sydalia.autodiscovery.topology.dao;

import com.sydalia.autodiscovery.client.ADException;
import com.sydalia.autodiscovery.topology.TopologyEntity;

/**
 * Operations common to all entities.
 */
public interface SharedDAO extends ADDAO {
	/**
	 * Loads the stored properties of the entity, when they are not loaded yet.
	 */
	public void initEntityProperties(ADDBContext context, TopologyEntity entity) throws ADException;
}
