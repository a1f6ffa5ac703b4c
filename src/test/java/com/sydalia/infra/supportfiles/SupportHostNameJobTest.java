package com.sydalia.infra.supportfiles;

import static org.junit.Assert.assertEquals;

import com.sydalia.infra.db.DbServer;
import com.sydalia.infra.i3focalpoint.MainServerTestSupport;
import com.sydalia.infra.supportfiles.core.Server;

import java.net.InetAddress;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The host name that a support collection asks of a server (the %hostname% of its file sets), on
 * the started main server.
 */
public class SupportHostNameJobTest
{
	@BeforeClass
	public static void start() throws Exception
	{
		MainServerTestSupport.start();
	}

	@Test
	public void aServerAnswersItsHostNameRatherThanItsRowName() throws Exception
	{
		// a server and its listener installation, answered by the main's own listener
		MainServerTestSupport.execute("insert into PS_INSM_SERVER_MACHINE (INSM_ID, INSM_INPX_ID, INSM_NAME, INSM_FULL_NAME, INSM_INSTALLATION_AGENT, "
				+ "INSM_PORT, INSM_PRECISE_HOME, INSM_PLATFORM_FLAVOR, INSM_PLATFORM_OS, INSM_PLATFORM_MODEL, INSM_PLATFORM_CPUS, INSM_PLATFORM_CORES, INSM_PLATFORM_BITS, "
				+ "INSM_PLATFORM_VERSION, INSM_CREATE_TIME, INSM_UPDATE_TIME) values (9001, 0, 'agent27', 'localhost', 'T', " + MainServerTestSupport.PORT
				+ ", '/opt/agent27', 'UNIX', 'Linux', 'x86_64', 2, 2, 64, '6', now(), now())",
				"insert into PS_INLL_INSTALLATION (INLL_ID, INLL_INIT_CODE, INLL_INPR_CODE, INLL_INSM_ID, INLL_ENABLED, INLL_VERSION, INLL_CREATE_TIME, "
				+ "INLL_UPDATE_TIME) values (9002, 'INBA', 'IN', 9001, 'T', '9.5.1', now(), now())");

		Server server = new Server(DbServer.loadById(9001, true), null, null);
		assertEquals(InetAddress.getLocalHost().getHostName(), server.getHostName());
	}
}
