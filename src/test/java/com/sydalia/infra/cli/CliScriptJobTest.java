package com.sydalia.infra.cli;

import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.sydalia.shared.communication.CommunicationForI3FP;
import com.sydalia.shared.communication.CommunicationRootFolder;
import com.sydalia.shared.exception.PssInternalException;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.net.InetAddress;
import java.net.ServerSocket;

import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The command line in one JVM, through CliScript.runCli without exiting: check-connection runs in
 * the CLI process itself and needs no server, only a port to connect to on loopback.
 */
public class CliScriptJobTest
{
	@ClassRule
	public static TemporaryFolder s_root = new TemporaryFolder();

	@BeforeClass
	public static void setUp()
	{
		// logs and registry files under a fresh install root; registry reads stay in this JVM
		CommunicationRootFolder.setRootFolder(s_root.getRoot().getPath());
		CommunicationForI3FP.inI3FP = true;
	}

	@Test
	public void checkConnectionParsesPrefixedArgumentsAndConnects() throws Exception
	{
		ServerSocket listener = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
		PrintStream stdout = System.out;
		ByteArrayOutputStream captured = new ByteArrayOutputStream();
		try
		{
			System.setOut(new PrintStream(captured, true));
			// "-act", "-Serv" and "-po" are unique prefixes of action, server and port
			CliScript.runCli(new String[] { "-act", "check-connection", "-Serv", "127.0.0.1", "-po", String.valueOf(listener.getLocalPort()) }, false);
		}
		finally
		{
			System.setOut(stdout);
			listener.close();
		}
		assertTrue(captured.toString(), captured.toString().contains("connection success"));
	}

	@Test
	public void missingMandatoryArgumentIsAnError() throws Exception
	{
		assertFails(new String[] { "-action", "check-connection", "-server", "127.0.0.1" }, "argument (-port) must be provided");
	}

	@Test
	public void unknownArgumentIsRefused() throws Exception
	{
		assertFails(new String[] { "-action", "check-connection", "-server", "127.0.0.1", "-port", "1", "-colour", "red" },
				"argument (colour) is not valid argument");
	}

	@Test
	public void unknownActionCodeIsRefused() throws Exception
	{
		assertFails(new String[] { "-action", "no-such-action" }, "action (no-such-action) argument value is invalid");
	}

	private void assertFails(String[] arguments, String expected) throws Exception
	{
		try
		{
			CliScript.runCli(arguments, false);
			fail("no error for " + String.join(" ", arguments));
		}
		catch (PssInternalException e)
		{
			assertTrue(e.getMessage(), e.getMessage().contains(expected));
		}
	}
}
