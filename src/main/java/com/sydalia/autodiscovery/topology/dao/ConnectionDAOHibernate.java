/*
 * Saves each connection through the inherited saveOrUpdate, which stamps times and persists or
 * updates by id. A null list is skipped, and the first failure throws ADException and stops the
 * loop.
 */
package com.sydalia.autodiscovery.topology.dao;

import com.sydalia.autodiscovery.client.ADException;
import com.sydalia.autodiscovery.topology.Connection;

import java.util.List;

/**
 * Hibernate implementation of Connection dao.
 */
public class ConnectionDAOHibernate extends ADDAOHibernate implements ConnectionDAO {

	/** {@inheritDoc}. */
	@Override
	public void saveConnections(ADDBContext context, List<Connection> networkConnections) throws ADException {
		if (networkConnections != null) {
			for (Connection connection : networkConnections) {
				saveOrUpdate(context, connection);
			}
		}
	}
}
