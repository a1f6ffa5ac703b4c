/*
 * Satisfies ADSocketDAO without a store. Every method ignores its context, server and socket
 * arguments, so it works with ADDBContextStub, whose session is null.
 */
package com.sydalia.autodiscovery.topology.dao;

import com.sydalia.autodiscovery.client.ADException;
import com.sydalia.autodiscovery.topology.ADSocket;
import com.sydalia.autodiscovery.topology.Server;

import java.util.ArrayList;
import java.util.List;

/**
 * Writes nothing; the relate queries find no sockets.
 */
public class ADSocketDAOStub implements ADSocketDAO {
	/**
	 * The detected sockets are dropped, so the relate calls below have nothing to match.
	 */
	public void saveSockets(ADDBContext context, Server detectionServer, List<ADSocket> allSockets) throws ADException {
	}

	public void relateRemoteSocketsToTwinSockets(ADDBContext context, Server server) throws ADException {
	}

	public void updateTwinSocketsToNullForServers(ADDBContext context, List<Server> servers) throws ADException {
	}

	/**
	 * A new empty list on each call, so a caller that adds to it changes no later result.
	 */
	public List<ADSocket> relateLocalSocketsToInstancesByOther(ADDBContext context, Server server) throws ADException {
		return new ArrayList<ADSocket>();
	}

	public List<ADSocket> relateLocalSocketsToInstancesByPid(ADDBContext context, Server server) throws ADException {
		return new ArrayList<ADSocket>();
	}
}
