/*
 * Satisfies ConnectionDAO with no store: saveConnections ignores its list and context and throws
 * nothing.
 */
package com.sydalia.autodiscovery.topology.dao;

import com.sydalia.autodiscovery.client.ADException;
import com.sydalia.autodiscovery.topology.Connection;

import java.util.List;

public class ConnectionDAOStub implements ConnectionDAO {
	public void saveConnections(ADDBContext context, List<Connection> networkConnections) throws ADException {
	}
}
