/*
 * Pairs reachable topology entities with the connections between them, held as two arrays set once
 * at construction.
 */
package com.sydalia.autodiscovery.topology;

/**
 * The entities reachable from one another through connections, with those connections.
 */
public class ConnectionGroup {
	private TopologyBasicEntity[] m_entities;
	private Connection[] m_connections;

	/**
	 * The arrays are kept as passed, not copied, and the getters return them as they are.
	 */
	public ConnectionGroup(TopologyBasicEntity[] entities, Connection[] connections) {
		m_entities = entities;
		m_connections = connections;
	}

	public TopologyBasicEntity[] getEntities() {
		return m_entities;
	}

	public Connection[] getConnections() {
		return m_connections;
	}

	public String toString() {
		return m_entities.length + " entities, " + m_connections.length + " connections";
	}
}
