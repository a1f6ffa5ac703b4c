/*
 * Turns comma-separated netstat probe output into a ConnectionProbeResult. Each line needs at
 * least seven fields: protocol, local IP and port, remote IP and port, direction and state. Every
 * line that passes the filters yields a local socket, a remote socket and a NetworkConnection
 * joining them, with sockets deduplicated through the result. Any failure aborts the parse with an
 * ADException rather than returning a partial result.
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
import java.io.StringReader;
import java.util.ArrayList;

public class NetstatProbeParser implements ProbeParser
{
	private static final String OUTGOING = "OUTGOING";
	
	@Override
	public ProbeResult parseProbeOutput(Object probeParams, String probeOutput) 
		throws com.sydalia.autodiscovery.client.ADException
	{
		NetstatProbeParams params = (NetstatProbeParams)probeParams;
		return parseNetstatResult(params, probeOutput);
	}
	

	/**
	 * Being static synchronized, parses from all instances run one at a time.
	 */
	private static synchronized ProbeResult parseNetstatResult(
		NetstatProbeParams params, String probOutput)
		throws com.sydalia.autodiscovery.client.ADException
	{

		ConnectionProbeResult connectionProbeResult = new ConnectionProbeResult();
		String localIP, localPort, remoteIP, remotePort, protocol,
			connectionDirection, outputFieldDelim = ",";

		NetworkConnectionFilter filter = params.getNetworkConnectionFilter();
		
		BufferedReader reader = new BufferedReader(new StringReader(probOutput));
		String line = null;
		ArrayList<String> protocolFilter = filter.getProtocols();
		ArrayList<String> connectionStateFilter = filter.getConnectionStates();
		try
		{
            while ((line = reader.readLine()) != null)
            {
				String[] args = line.split(outputFieldDelim);	

				// An empty line also fails here. The catch below logs the exception and passes it
				// on to the caller, so parsing stops at this line.
				if (args.length < 7)
					throw new ADException("1005170", new Object[]{args.length}, 16);

				protocol = EnhancedString.lower(args[0]);
				localIP = args[1];
				localPort = args[2];
				remoteIP = args[3];
				remotePort = args[4];
				connectionDirection = args[5];
				String connectionState = args[6];
				// The filters below treat a null list as no filter and compare the lowercased
				// protocol.
				String targetHostName = params.getTargetHostName();

				// Checking the filters
				if((connectionStateFilter != null && 
					!connectionStateFilter.contains(connectionState)) ||
					(protocolFilter != null && !protocolFilter.contains(protocol)))
					continue;

				boolean isServerSocket;
				// The direction field only decides which side is the server; the connection itself
				// is always recorded as OUTGOING.
				if (connectionDirection.equalsIgnoreCase(OUTGOING))
					isServerSocket = false;
				else
					isServerSocket = true;
				// Empty or null ports become -1, so an entry without a remote port still yields
				// sockets; other non-numeric text aborts the parse.
				long longLocalPort = parsePort(localPort);
				long longRemotePort = parsePort(remotePort);
				ADSocket localSocket = new ADSocket(targetHostName, localIP,
					longLocalPort, isServerSocket, true, TopologyEntity.DiscoveryStatus.FULL);
				localSocket = connectionProbeResult.addLocalSocket(localSocket);
				ADSocket remoteSocket = new ADSocket(targetHostName, remoteIP,
					longRemotePort, !isServerSocket, false, TopologyEntity.DiscoveryStatus.FULL);
				remoteSocket = connectionProbeResult.addRemoteSocket(remoteSocket);
				NetworkConnection networkConnection = new NetworkConnection(localSocket,
					remoteSocket, Connection.ConnectionDirection.OUTGOING, protocol, TopologyEntity.DiscoveryStatus.FULL);
				connectionProbeResult.addNetworkConnection(networkConnection);
            }			
		}
		catch (Exception e)
		{
			ADLogger.focalLogger.log(Level.WARNING, "1005108", "error in analyze", new Object[0], new Object[]{line}, e);
			// ADExceptions, such as the short-line error, pass through unchanged; other exceptions
			// are wrapped with the line being read.
			if (e instanceof ADException)
				throw (ADException)e;
			throw new ADException("1005108", new Object[]{line}, 16, e);
		}
		return connectionProbeResult;
	}
	
	/**
	 * Example: "" and "NULL" both give -1, while "8080" gives 8080.
	 */
	private static long parsePort(String localPort) {
		if (localPort.equalsIgnoreCase(""))
			return -1;
		else if (localPort.equalsIgnoreCase("null"))
			return -1;
		else
			return Long.parseLong(localPort);
	}
	
}
