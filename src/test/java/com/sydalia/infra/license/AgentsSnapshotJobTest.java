/*
 * Inserts two servers with agent installations straight into the shared server's database, then
 * asks for the licences' agents snapshot through sendAsGui. Each listed agent is found by its
 * installation id with XPath, and its server, product and proxy fields are compared with the
 * inserted values. One installation of a type that runs no process and one marked deleted must be
 * missing from the snapshot.
 */
package com.sydalia.infra.license;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.sydalia.infra.i3focalpoint.MainServerTestSupport;
import com.sydalia.shared.util.requests.Requestor;

import org.jdom.Element;
import org.jdom.xpath.XPath;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The licences' agents snapshot of the started main server, sent as the GUI sends it, over agents
 * made on two servers.
 */
public class AgentsSnapshotJobTest
{
	@BeforeClass
	public static void start() throws Exception
	{
		MainServerTestSupport.start();
	}

	@Test
	public void snapshotListsEachAgentWithItsServerAndProduct() throws Exception
	{
		// With the column lists named, only these columns are given values, and the others take
		// the table's defaults.
		String server = "insert into PS_INSM_SERVER_MACHINE (INSM_ID, INSM_INPX_ID, INSM_NAME, INSM_FULL_NAME, INSM_INSTALLATION_AGENT, INSM_PORT, "
				+ "INSM_PRECISE_HOME, INSM_PLATFORM_FLAVOR, INSM_PLATFORM_OS, INSM_PLATFORM_MODEL, INSM_PLATFORM_CPUS, INSM_CREATE_TIME, INSM_UPDATE_TIME) values ";
		String installation = "insert into PS_INLL_INSTALLATION (INLL_ID, INLL_INIT_CODE, INLL_INPR_CODE, INLL_INSM_ID, INLL_ENABLED, INLL_VERSION, "
				+ "INLL_CREATE_TIME, INLL_UPDATE_TIME, INLL_DELETED) values ";
		// Servers 9101 and 9103 each get one INBA installation that should be listed, with
		// different OS, model, CPUs and version, so mixed-up rows would be caught.
		MainServerTestSupport.execute(
				server + "(9101, 0, 'agent27a', 'agent27a.lab', 'T', 32712, '/opt/a', 'UNIX', 'Linux', 'x86_64', 4, now(), now())",
				server + "(9103, 0, 'agent27b', 'agent27b.lab', 'T', 32722, '/opt/b', 'UNIX', 'AIX', 'ppc64', 16, now(), now())",
				installation + "(9102, 'INBA', 'IN', 9101, 'T', '9.5.1', now(), now(), 'F')",
				installation + "(9104, 'INBA', 'IN', 9103, 'T', '9.5.0', now(), now(), 'F')",
				// a type that runs no process, and a deleted agent: neither is listed
				installation + "(9105, 'MN', 'IN', 9101, 'T', '9.5.1', now(), now(), 'F')",
				installation + "(9106, 'INBA', 'IN', 9103, 'T', '9.4.0', now(), now(), 'T')");

		// sendAsGui adds the administrator's login-user-id and also reads a reply that comes back
		// as a stream.
		Element snapshot = MainServerTestSupport.sendAsGui(new Requestor("in-licenses", "localhost", MainServerTestSupport.PORT),
				"agents-snapshot", new Element("dummy"));

		Element first = row(snapshot, "9102");
		assertEquals("agent27a", first.getChildText("SERVER_NAME"));
		assertEquals("Linux", first.getChildText("SERVER_OS"));
		assertEquals("4", first.getChildText("SERVER_CPUS"));
		// An INBA installation is listed under the name "Listener".
		assertEquals("Listener", first.getChildText("INSTALLATION_NAME"));
		assertEquals("9.5.1", first.getChildText("VERSION"));
		Element second = row(snapshot, "9104");
		assertEquals("agent27b", second.getChildText("SERVER_NAME"));
		assertEquals("ppc64", second.getChildText("SERVER_MODEL"));
		// Both servers were inserted with proxy id 0, which is reported here as localhost.
		assertEquals("localhost", second.getChildText("PROXY_NAME"));
		assertEquals("9.5.0", second.getChildText("VERSION"));
		assertNull(row(snapshot, "9105"));
		assertNull(row(snapshot, "9106"));
	}

	private static Element row(Element snapshot, String installationId) throws Exception
	{
		// selectSingleNode returns null when no row has that INSTALLATION_ID, which is what the
		// assertNull checks rely on.
		return (Element) XPath.selectSingleNode(snapshot, "rowsets/rowset/row[INSTALLATION_ID='" + installationId + "']");
	}
}
