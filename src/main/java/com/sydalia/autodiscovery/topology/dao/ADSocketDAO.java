package com.sydalia.autodiscovery.topology.dao;

import com.sydalia.autodiscovery.client.ADException;
import com.sydalia.autodiscovery.topology.ADSocket;
import com.sydalia.autodiscovery.topology.Server;

import java.util.List;

public interface ADSocketDAO extends ADDAO {
	/**
	 * Saves the sockets detected on the server.
	 */
	public void saveSockets(ADDBContext context, Server detectionServer, List<ADSocket> allSockets) throws ADException;

	/**
	 * Relates the remote sockets seen from other servers to the local sockets of this server.
	 */
	public void relateRemoteSocketsToTwinSockets(ADDBContext context, Server server) throws ADException;

	public void updateTwinSocketsToNullForServers(ADDBContext context, List<Server> servers) throws ADException;

	/**
	 * @return the local sockets of the server related to its instances by other means than the pid
	 */
	public List<ADSocket> relateLocalSocketsToInstancesByOther(ADDBContext context, Server server) throws ADException;

	/**
	 * @return the local sockets of the server related to its instances by the process id
	 */
	public List<ADSocket> relateLocalSocketsToInstancesByPid(ADDBContext context, Server server) throws ADException;
}
