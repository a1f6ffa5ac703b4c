package com.sydalia.autodiscovery.topology;

/**
 * A connection between an instance and the other end of one of its network connections: another
 * instance, or a socket when no instance is known there. It has the direction of the network
 * connection.
 */
public class InstanceConnection extends AbstractConnection {
	private static final long serialVersionUID = 2170418311787063432L;

	protected InstanceConnection() {
	}

	public InstanceConnection(Instance localInstance, TopologyBasicEntity remoteEntity,
		NetworkConnection networkConnection, DiscoveryStatus discoveryStatus) {
		super(localInstance, remoteEntity, networkConnection.getDirection(), discoveryStatus);
	}
}
