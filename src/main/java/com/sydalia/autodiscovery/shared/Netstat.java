/*
 * Tells whether a port on an agent is listening on a specific local address, using a netstat
 * probe. isLocalBindPort asks the private netstat helper for sockets in the LISTEN state. The
 * helper builds a connection-state filter, runs it through a new ProbesManager and returns the
 * local sockets. A probe ADException surfaces as InfraException.
 */
package com.sydalia.autodiscovery.shared;

import com.sydalia.autodiscovery.client.ADException;
import com.sydalia.shared.exception.InfraException;
import com.sydalia.autodiscovery.detectors.NetworkConnectionFilter;
import com.sydalia.autodiscovery.probes.ConnectionProbeResult;
import com.sydalia.autodiscovery.probes.NetstatProbeParams;
import com.sydalia.autodiscovery.probes.ProbesManager;
import com.sydalia.autodiscovery.topology.ADSocket;
import com.sydalia.infra.db.DbServer;
import com.sydalia.shared.exception.PssInternalException;
import com.sydalia.shared.util.string.EnhancedString;

import java.util.Collection;

public class Netstat 
{
	public static boolean isLocalBindPort(DbServer agent, int port) throws PssInternalException
	{
		boolean isLocalBindPort = false;
		Collection<ADSocket> sockets = netstat(agent,"LISTEN"); // use netstat
		for (ADSocket adSocket : sockets) {
			if(adSocket.getPort().longValue() == port && !new EnhancedString(adSocket.getIp()).isEmptyOrNull() 
					&& !adSocket.getIp().equalsIgnoreCase("null") && !adSocket.getIp().equals("0.0.0.0")){
				isLocalBindPort = true;
				break;
			}
		}
		
		return isLocalBindPort;
	}
	
	
	/**
	 * Each call creates a new ProbesManager and runs a fresh probe. processFilter is used as the
	 * connection state to match, for example "LISTEN".
	 */
	private static Collection<ADSocket> netstat(DbServer agent, String processFilter) throws PssInternalException{
	
		NetworkConnectionFilter filter = new NetworkConnectionFilter("");
		filter.addConnectionStateFilter(processFilter);
		NetstatProbeParams np = new NetstatProbeParams(filter);

		try {
			ProbesManager _probeManager = new ProbesManager(agent.getId(), agent.getName());
			ConnectionProbeResult npRes = _probeManager.getNetworkConnectionsProbeResult(np);
			return npRes.getLocalSockets().values();
		} catch (ADException exception) {
			// The agent name is added to the message so the failing server can be identified.
			throw new InfraException(exception, "failed getting server " + agent.getName() + " connections");
		}

	}
}
