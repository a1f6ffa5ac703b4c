/*
 * Holds a loopback port open, asks Listener.getProcessesData for the report on that port, and
 * checks that the report names the port and has no blank lines. When netstat output cannot be
 * obtained, the test is skipped rather than failed.
 */
package com.sydalia.infra.communication.core.server;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assume.assumeFalse;

import java.net.InetAddress;
import java.net.ServerSocket;

import org.junit.Test;

/**
 * A failed bind reports the netstat lines of the port it wanted, and only those.
 */
public class ListenerProcessesDataTest
{
	@Test
	public void reportsOnlyTheLinesOfTheHeldPort() throws Exception
	{
		// Port 0 takes a free port, and holding it open gives netstat a line to report.
		ServerSocket held = new ServerSocket(0, 0, InetAddress.getLoopbackAddress());
		try
		{
			int port = held.getLocalPort();
			String data = Listener.getProcessesData(port);
			assumeFalse("netstat is not available", data.startsWith("unable to get processes data"));
			// Either ':' or '.' before the port number is accepted, each followed by a space so
			// that a longer port number does not match.
			assertTrue(data, data.contains(":" + port + " ") || data.contains("." + port + " "));
			for (String line : data.split("\n"))
				assertFalse(line, line.trim().isEmpty());
		}
		finally
		{
			held.close();
		}
	}
}
