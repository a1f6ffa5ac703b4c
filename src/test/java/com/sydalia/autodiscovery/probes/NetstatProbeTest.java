/*
 * Feeds canned probe output through ProbesManager by way of a fake ADTransportSession and checks
 * what the probes parse from it. The netstat test checks several things: the filter text reaches
 * the command input, a repeated line adds no sockets, the ESTABLISHED filter drops the LISTEN
 * line, and loopback addresses stay out of the IP list. Another test expects a short line to fail
 * the whole probe with ADException. The processes test checks that a command line keeps its commas
 * and that an OS_TYPE line gives the target OS type.
 */
package com.sydalia.autodiscovery.probes;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.sydalia.autodiscovery.client.ADException;
import com.sydalia.autodiscovery.detectors.NetworkConnectionFilter;
import com.sydalia.autodiscovery.session.ADTransportSession;
import com.sydalia.autodiscovery.session.I3DetectorCommand;
import com.sydalia.autodiscovery.topology.ADSocket;
import com.sydalia.autodiscovery.topology.Connection;
import com.sydalia.autodiscovery.topology.NetworkConnection;

import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import org.junit.Test;

public class NetstatProbeTest
{
	/** A netstat probe output captured on a host: protocol,local ip,port,remote ip,port,direction,state. */
	private static final String NETSTAT_OUTPUT =
		"tcp,192.0.2.10,1521,192.0.2.20,40001,INCOMING,ESTABLISHED\n"
			+ "tcp,192.0.2.10,40002,192.0.2.30,8080,OUTGOING,ESTABLISHED\n"
			+ "tcp,192.0.2.10,1521,192.0.2.20,40001,INCOMING,ESTABLISHED\n"
			+ "tcp,0.0.0.0,22,,,INCOMING,LISTEN\n"
			+ "udp,127.0.0.1,53,127.0.0.1,53,OUTGOING,ESTABLISHED\n";

	/** Answers every message code with a fixed output, recording what it was asked. */
	private static class CapturedSession implements ADTransportSession
	{
		/**
		 * The same text is returned for every request, whatever message code or command is asked
		 * for.
		 */
		private String m_output;
		/**
		 * Maps each message code to the last command input sent with it, so a second request with
		 * the same code overwrites the first; the netstat test reads the filter text from here.
		 */
		private Map<String, String> m_asked = new HashMap<String, String>();

		CapturedSession(String output)
		{
			m_output = output;
		}

		public String runCommandByMsgCode(String msgCode, String cmdInput, long timeout)
		{
			m_asked.put(msgCode, cmdInput);
			return m_output;
		}

		public String runCommandByMsgCode(String msgCode, String cmdInput)
		{
			return runCommandByMsgCode(msgCode, cmdInput, 0);
		}

		/**
		 * Returns the output without recording anything, so requests made through an
		 * I3DetectorCommand never show in m_asked.
		 */
		public String runCommandByMsgCode(I3DetectorCommand cmd, long timeout)
		{
			return m_output;
		}

		/**
		 * Fixed host name; the netstat test builds its expected server socket with this same name.
		 */
		public String getHostName() { return "host1"; }
		public Integer getServerId() { return null; }
		public String getHostOSType() { return "unix"; }
		public String getSessionType() { return "captured"; }
		public String getWorkingDir() { return "."; }
		public String getLastUsedInjector() { return null; }
		public boolean isConnected() { return true; }
		public void connectAndLogin() { }
		public void close() { }
		public void physicalClose() { }
		public void setLastTimeUsed() { }
		public Date getLastTimeUsed() { return null; }
		public Properties getSessionStatus() { return new Properties(); }
	}

	@Test
	public void netstatOutputBecomesSocketsAndConnections() throws ADException
	{
		CapturedSession session = new CapturedSession(NETSTAT_OUTPUT);
		ProbesManager probesManager = new ProbesManager(session);
		NetworkConnectionFilter filter = new NetworkConnectionFilter("CONNECTION_STATES ESTABLISHED");
		// The filter is wrapped in the probe parameters, which is how its text ends up in the
		// command input checked below.
		ConnectionProbeResult result = probesManager.getNetworkConnectionsProbeResult(new NetstatProbeParams(filter));

		assertTrue(session.m_asked.get(NetstatProbeParams.MSG_CODE).contains("CONNECTION_STATES ESTABLISHED"));
		// the repeated line gives the same sockets, and the LISTEN line is filtered out
		List<NetworkConnection> connections = result.getConnections();
		// Five lines less the LISTEN one: both copies of the repeated line count as connections,
		// and so does the loopback UDP line.
		assertEquals(4, connections.size());
		assertEquals(3, result.getLocalSockets().size());
		for (NetworkConnection connection : connections)
		{
			// The test expects OUTGOING on every connection, including those parsed from lines
			// marked INCOMING.
			assertEquals(Connection.ConnectionDirection.OUTGOING, connection.getDirection());
		}
		// getLocalSockets is keyed by socket hash code, so the lookup builds an equal ADSocket and
		// uses its hash.
		ADSocket server = result.getLocalSockets().get(new ADSocket("host1", "192.0.2.10", 1521, true, true,
			ADSocket.DiscoveryStatus.FULL).hashCode());
		assertEquals(Long.valueOf(1521), server.getPort());
		// loopback addresses are left out of the IPs, the others are listed once
		assertEquals(3, result.getIPs().size());
		// Execution time is recorded per message code as a side effect of running the probe.
		assertTrue(probesManager.getTotalExecutionTime().containsKey(NetstatProbeParams.MSG_CODE));
	}

	@Test(expected = ADException.class)
	public void shortLineFailsTheProbeInsteadOfATruncatedResult() throws ADException
	{
		// The middle line has only three of the seven fields the other lines carry.
		String output = "tcp,192.0.2.10,1521,192.0.2.20,40001,INCOMING,ESTABLISHED\n"
			+ "tcp,192.0.2.10,1522\n"
			+ "tcp,192.0.2.10,40002,192.0.2.30,8080,OUTGOING,ESTABLISHED\n";
		ProbesManager probesManager = new ProbesManager(new CapturedSession(output));
		probesManager.getNetworkConnectionsProbeResult(new NetstatProbeParams(new NetworkConnectionFilter("")));
	}

	@Test
	public void processesOutputKeepsCommasOfTheCommandLine() throws ADException
	{
		// The pid 101 line has eight comma-separated fields where the last line has seven, and the
		// seventh field onward is the command line, comma included.
		String output = "OS_TYPE unix\n"
			+ "101,1,oracle,tnslsnr,/u01/bin/tnslsnr,/u01,/u01/bin/tnslsnr LISTENER -inherit,a=b\n"
			+ "not-a-pid,1,x,y,z,w,v\n";
		ProbesManager probesManager = new ProbesManager(new CapturedSession(output));
		ProcessesProbeResult result = probesManager.getProcessesProbeResult(new ProcessesProbeParams());
		// The not-a-pid line has no numeric pid, and the test expects it to yield no process.
		assertEquals(1, result.getProcesses().size());
		assertEquals("/u01/bin/tnslsnr LISTENER -inherit,a=b", result.getProcesses().getProcess(101).getCommandLine());
		assertEquals("unix", probesManager.getTargetOSType());
	}
}
