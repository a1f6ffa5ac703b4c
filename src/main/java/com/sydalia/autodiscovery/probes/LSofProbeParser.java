/*
 * Turns the comma-separated lines of an lsof probe into a ConnectionProbeResult. Each line carries
 * eleven fields: protocol, local IP and port, remote IP and port, direction, state, pid, parent
 * pid, user and process name. Lines that pass the state and protocol filters become either one
 * listening socket or a local and remote socket pair joined by a NetworkConnection, with sockets
 * deduplicated through the result object.
 */
package com.sydalia.autodiscovery.probes;

import com.sydalia.autodiscovery.client.ADException;
import com.sydalia.autodiscovery.detectors.NetworkConnectionFilter;
import com.sydalia.autodiscovery.shared.util.ADLogger;
import com.sydalia.autodiscovery.topology.ADSocket;
import com.sydalia.autodiscovery.topology.Connection;
import com.sydalia.autodiscovery.topology.NetworkConnection;
import com.sydalia.autodiscovery.topology.TopologyEntity;
import com.sydalia.shared.logger.Level;
import com.sydalia.shared.util.string.EnhancedString;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.StringReader;
import java.util.ArrayList;

public class LSofProbeParser implements ProbeParser {

	private static final String BOUND = "BOUND";
	private static final String NULL = "NULL";
	private static final String OUTGOING = "OUTGOING";
	private static final String LISTEN = "LISTEN";
	
	@Override
	public ProbeResult parseProbeOutput(Object probeParams, String probeOutput) throws com.sydalia.autodiscovery.client.ADException {
		LsofProbeParams params = (LsofProbeParams)probeParams;
		return parseLsofResult(params, probeOutput);
	}

	private ProbeResult parseLsofResult(LsofProbeParams params,
			String probOutput) throws ADException {

		ConnectionProbeResult connectionProbeResult = new ConnectionProbeResult();
		NetworkConnectionFilter filter = params.getNetworkConnectionFilter();

		String localIP, localPort, remoteIP, remotePort, protocol,
		connectionDirection, pid, ppid, user, processName, outputFieldDelim = ",",
		connectionState;

		BufferedReader reader = new BufferedReader(new StringReader(probOutput));
		ArrayList<String> protocolFilter = filter.getProtocols();
		ArrayList<String> connectionStateFilter = filter.getConnectionStates();
		long longRemotePort, longLocalPort, longPid, longPPid;

		String targetHostName = params.getTargetHostName();

		try {
			String line;
			while ((line = reader.readLine()) != null) {
				String[] args = line.split(outputFieldDelim);
				// Blank lines are skipped; any other line with fewer than eleven fields ends the
				// whole parse with an ADException. Fields after the eleventh are ignored.
				if (args.length < 11) {
					if (line.compareTo("") != 0)
						throw new ADException("1005171", new Object[] { args.length }, 16);
					else
						continue;
				}

				protocol = EnhancedString.lower(args[0]);
				localIP = args[1];
				localPort = args[2];
				remoteIP = args[3];
				remotePort = args[4];
				connectionDirection = args[5];
				connectionState = args[6];
				pid = args[7];
				ppid = args[8];
				user =  args[9];
				processName = args[10];

				boolean isBoundListener = false;

				// A null filter list means no filtering on that field; the protocol is compared
				// lowercased, the state exactly as printed.
				if((connectionStateFilter != null && !connectionStateFilter
						.contains(connectionState))
						|| (protocolFilter != null && !protocolFilter
								.contains(protocol))){
					continue;
				}

				// A non-numeric value here throws NumberFormatException, which the IOException
				// catch below does not handle. The remote port is parsed later, only for
				// non-listening lines.
				longPid = Long.parseLong(pid);
				longPPid = Long.parseLong(ppid);
				longLocalPort = Long.parseLong(localPort);
				boolean isServerSocket;
				Connection.ConnectionDirection direction;
				// Any direction other than OUTGOING, in any case, counts as incoming and makes the
				// local side the server socket.
				if (connectionDirection.equalsIgnoreCase(OUTGOING)) {
					direction = Connection.ConnectionDirection.OUTGOING;
					isServerSocket = false;
				}
				else {
					direction = Connection.ConnectionDirection.INCOMING;
					isServerSocket = true;
				}
                                
                                
				// A BOUND entry whose remote address is the literal NULL is handled like a
				// listener.
				if (connectionState.equals(BOUND) && remoteIP.equals(NULL))
					isBoundListener = true;
                                
				if (connectionState.equals(LISTEN) || isBoundListener){
					// A wildcard or NULL local address is stored as null, which getIPs skips.
					// Listeners add only a local socket and no connection.
					if (localIP.equals("*") || localIP.equalsIgnoreCase(NULL))
						localIP = null;
					ADSocket listenSocket = new ADSocket(targetHostName, localIP, longLocalPort, isServerSocket, true,longPid,longPPid,user, processName, TopologyEntity.DiscoveryStatus.FULL);
					connectionProbeResult.addLocalSocket(listenSocket);
				}else {
					longRemotePort = Long.parseLong(remotePort);
					ADSocket localSocket = new ADSocket(targetHostName, localIP,	longLocalPort, isServerSocket, true, longPid,longPPid,user, processName, TopologyEntity.DiscoveryStatus.FULL);
					localSocket = connectionProbeResult.addLocalSocket(localSocket);
					ADSocket remoteSocket = new ADSocket(targetHostName,	remoteIP, longRemotePort, !isServerSocket, false, -1L, -1L, null, null, TopologyEntity.DiscoveryStatus.PARTIAL);
					remoteSocket = connectionProbeResult.addRemoteSocket(remoteSocket);
					NetworkConnection networkConnection = new NetworkConnection(localSocket,remoteSocket, direction, protocol, TopologyEntity.DiscoveryStatus.FULL);
					connectionProbeResult.addNetworkConnection(networkConnection);
				}
			}
		}catch (IOException e){
			// On a read failure the error is logged and whatever was parsed so far is returned.
			ADLogger.focalLogger.log(Level.WARNING,"1005172", new Object[0], e);
		}
		return connectionProbeResult;
	}

}
