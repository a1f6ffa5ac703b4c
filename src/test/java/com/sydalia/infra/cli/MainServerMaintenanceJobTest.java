/*
 * Runs maintenance actions of the command line through CliScript.runCli inside the JVM of the
 * started main server. Each action is checked by querying the database through the server, by
 * reading the files it writes, or by expecting a PssInternalException whose message holds a given
 * text or error code. Every CLI call has the admin login appended by withLogin. query sends one
 * free SQL statement as rowset 1 to localhost on the test port and returns its row elements. All
 * tests share one server and database, so the rows they insert use fixed high ids (9001, 9100,
 * 9200), and several tests target the first undeleted proxy by id.
 */
package com.sydalia.infra.cli;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.sydalia.infra.i3focalpoint.MainServerTestSupport;
import com.sydalia.infra.main.core.dispatch.ClientRequestorParameters;
import com.sydalia.infra.main.core.dispatch.ProxyRequestMessage;
import com.sydalia.infra.main.core.dispatch.ProxyRequestQueueThread;
import com.sydalia.infra.main.core.dispatch.RequestDispatcher;
import com.sydalia.infra.main.core.threads.MainThread;
import com.sydalia.infra.setup.components.RegisteredProductInfrastructure;
import com.sydalia.infra.setup.core.types.InstallationCode;
import com.sydalia.shared.exception.PssInternalException;
import com.sydalia.shared.retriever.QueriesBuilder;
import com.sydalia.shared.util.requests.Requestor;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.jdom.Document;
import org.jdom.Element;
import org.jdom.xpath.XPath;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The command line's URL group, cleanup, update, sync and rename actions, run through CliScript in
 * the JVM of the main server started from the shipped install root. The actions that run through
 * the main server need the main initialized by its first start (the attach of the main).
 */
public class MainServerMaintenanceJobTest
{
	/**
	 * Appended after each action's own arguments by withLogin, for both cli and assertFails.
	 */
	private static final String[] LOGIN = { "-i3-user", "admin", "-i3-clear-password", "admin" };

	@BeforeClass
	public static void start() throws Exception
	{
		MainServerTestSupport.start();
		// the sync keeps its disabled proxies in this folder; git ships no empty folder
		new File("products/i3fp/sync/disable").mkdirs();
	}

	@Test
	public void manageUrlGroupSetsListsAndDeletesGroups() throws Exception
	{
		// The first undeleted proxy by id, so the groups are always set on the same proxy.
		String alias = query("select INPX_ALIAS from PS_INPX_PROXY where INPX_DELETED = 'F' order by INPX_ID").get(0).getChildText("INPX_ALIAS");
		// Two groups are set and one of them is deleted, so the list must hold west only.
		cli("-action", "manage-url-group", "-operation", "set", "-alias", alias, "-group-name", "east", "-url", "http://localhost:1/east");
		cli("-action", "manage-url-group", "-operation", "set", "-alias", alias, "-group-name", "west", "-url", "http://localhost:1/west");
		cli("-action", "manage-url-group", "-operation", "delete", "-alias", alias, "-group-name", "east");
		File list = new File("url_groups.xml");
		// The list action writes its answer to the file given by -output-file, which is read back
		// as UTF-8 below.
		cli("-action", "manage-url-group", "-operation", "list", "-alias", alias, "-output-file", list.getPath());
		String text = new String(Files.readAllBytes(list.toPath()), StandardCharsets.UTF_8);
		assertTrue(text, text.contains("<GROUP_URL_GROUP_NAME>west</GROUP_URL_GROUP_NAME>") && text.contains("<ALIAS>" + alias + "</ALIAS>"));
		// Both the deleted group's name and its URL contain east, so no part of the file may
		// contain it.
		assertFalse(text, text.contains("east"));
		// Deleting a group that is already deleted fails with code 11421 in the message.
		assertFails("11421", "-action", "manage-url-group", "-operation", "delete", "-alias", alias, "-group-name", "east");
	}

	@Test
	public void cleanInfraDbPurgesLogicallyDeletedRows() throws Exception
	{
		String alias = query("select INPX_ALIAS from PS_INPX_PROXY where INPX_DELETED = 'F' order by INPX_ID").get(0).getChildText("INPX_ALIAS");
		// Set followed by delete leaves a logically deleted row, which is the one row counted
		// below.
		cli("-action", "manage-url-group", "-operation", "set", "-alias", alias, "-group-name", "purged", "-url", "http://localhost:1/p");
		cli("-action", "manage-url-group", "-operation", "delete", "-alias", alias, "-group-name", "purged");
		// The select counts rows with that group name whatever their INUG_DELETED value, so a
		// count of 1 shows the delete was logical.
		assertEquals(1, query("select INUG_DELETED from PS_INUG_URL_GROUP where INUG_GROUP_NAME = 'purged'").size());
		cli("-action", "clean-infra-db");
		// After clean-infra-db the same query finds nothing, so the purge removed the row itself.
		assertEquals(0, query("select INUG_DELETED from PS_INUG_URL_GROUP where INUG_GROUP_NAME = 'purged'").size());
	}

	@Test
	public void cleanPoolsRemovesPoolsOfMissingInstancesOnly() throws Exception
	{
		String proxyId = query("select INPX_ID from PS_INPX_PROXY where INPX_DELETED = 'F' order by INPX_ID").get(0).getChildText("INPX_ID");
		// Pool files live under this proxy's registry folder; mkdirs makes the whole path on a
		// fresh install.
		File pools = new File("products/i3fp/main/registry_proxies/proxy" + proxyId + "/registry/connection-pools/jdbc/pools");
		pools.mkdirs();
		// Two pools named database-host and one named shared, all on localhost; the test expects
		// clean-pools to remove the first two and keep shared.
		write(new File(pools, "ORCL-localhost.xml"), "<ORCL-localhost><type>oracle</type><host>localhost</host></ORCL-localhost>");
		write(new File(pools, "SAMPLE-localhost.xml"), "<SAMPLE-localhost><type>udb</type><host>localhost</host></SAMPLE-localhost>");
		write(new File(pools, "shared.xml"), "<shared><type>oracle</type><host>localhost</host></shared>");
		cli("-action", "clean-pools");
		assertFalse(new File(pools, "ORCL-localhost.xml").exists());
		assertFalse(new File(pools, "SAMPLE-localhost.xml").exists());
		assertTrue(new File(pools, "shared.xml").exists());
	}

	@Test
	public void updatesLoadListPrepareAndInstall() throws Exception
	{
		// Builds an update zip with two update folders. Each holds a manifest for product IN,
		// installation FP and version 9.5.1, plus an English resources file.
		File zip = new File("updates.zip");
		try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zip)))
		{
			for (String id : new String[] { "IN_951_001", "IN_951_002" })
			{
				entry(out, id + "/manifest.xml", "<manifest><filter><agent product-code=\"IN\" installation-code=\"FP\"/></filter>"
						+ "<versions><version>9.5.1</version></versions><update-class type=\"predefined\" "
						+ "name=\"com.sydalia.infra.update.core.install.UpdateClassStandard\"/><hidden>false</hidden></manifest>");
				entry(out, id + "/resources_en.xml", "<update><release-time>2026-12-01 10:00:00</release-time><title>Fix " + id
						+ "</title><description>Sample " + id + "</description><product>IN</product><installation>FP</installation></update>");
			}
		}
		// The zip is loaded first, so the later update actions can name its ids.
		cli("-action", "i3-update-load", "-zip-file", zip.getPath());
		File servers = new File("updates_servers.xml");
		// The first id is given in lower case; it must still match, as the upper-case ids in the
		// output show.
		cli("-action", "i3-update-get-servers", "-updates-ids", "in_951_001,IN_951_002", "-output-file", servers.getPath());
		String text = new String(Files.readAllBytes(servers.toPath()), StandardCharsets.UTF_8);
		assertTrue(text, text.contains("<status-code>MANDATORY</status-code>") && text.contains("<updates>IN_951_001,IN_951_002</updates>"));
		// Prepare and then install, for all servers; after install both updates are expected to be
		// marked completed.
		cli("-action", "i3-update-prepare", "-updates-ids", "IN_951_001,IN_951_002", "-all-servers", "true");
		cli("-action", "i3-update-install", "-updates-ids", "IN_951_001,IN_951_002", "-all-servers", "true");
		// The like pattern matches both ids, and any other completed code with the same prefix.
		assertEquals(2, query("select INUI_CODE from PS_INUI_UPDATE where INUI_COMPLETED = 'T' and INUI_CODE like 'IN_951_00%'").size());
		// An id that is not in the zip fails with missing update.
		assertFails("missing update", "-action", "i3-update-get-servers", "-updates-ids", "IN_951_009");
	}

	@Test
	public void syncAndDispatchRunOnTheMainServer() throws Exception
	{
		// A full sync of all databases, then a sync of the first proxy; both only need to finish
		// without an error.
		cli("-action", "sync-all-db", "-full", "true");
		String alias = query("select INPX_ALIAS from PS_INPX_PROXY where INPX_DELETED = 'F' order by INPX_ID").get(0).getChildText("INPX_ALIAS");
		cli("-action", "sync-proxy-db", "-proxy-alias", alias);
		// A backup file that does not exist is refused.
		assertFails("Queue file does not exist", "-action", "dispatch-queue", "-queue-backup-file", "no-such-queue.xml", "-remove", "false");
		// a live queue: a message queued on the main for a proxy with no main server to take it
		query("insert into PS_INPX_PROXY select 9200, 'away', 'nohost', 1, 'F', 'F', null, 'T', INPX_CREATE_TIME, INPX_UPDATE_TIME, 'F' from PS_INPX_PROXY where INPX_ID = 0");
		// The current main-thread flag is saved, set to true for the one send below, and restored
		// right after it.
		boolean mainThread = MainThread.isMainThread();
		MainThread.setMainThread(true);
		// The request is in-tree clear-cache for the infrastructure product at the focal
		// installation, with a 60000 timeout. The queue file name below is derived from this same
		// parameters object.
		ClientRequestorParameters parameters = new ClientRequestorParameters("in-tree", "clear-cache", RegisteredProductInfrastructure.PRODUCT_CODE, InstallationCode.FOCAL, 60000);
		// Sent to proxy 9200, whose host nohost has no server; the test expects the message to be
		// kept in a backup queue file rather than delivered.
		RequestDispatcher.sendAndReceive(9200, new ProxyRequestMessage(parameters, new Document(new Element("data"))), true);
		MainThread.setMainThread(mainThread);
		// The file name is built from the proxy id and the request parameters, so it must use the
		// same parameters object.
		File queue = new File(ProxyRequestQueueThread.getBackupFileName(9200, parameters));
		assertTrue(queue.exists());
		// Dispatching with -remove true must delete the queue file afterwards.
		cli("-action", "dispatch-queue", "-queue-backup-file", queue.getPath(), "-remove", "true");
		assertFalse(queue.exists());
		// Marks the made proxy deleted, so tests that list undeleted proxies do not see it.
		query("update PS_INPX_PROXY set INPX_DELETED = 'T' where INPX_ID = 9200");
	}

	@Test
	public void anInterruptedWaitForTheProxysAnswerFailsAndKeepsTheInterrupt() throws Exception
	{
		ClientRequestorParameters parameters = new ClientRequestorParameters("in-tree", "clear-cache", RegisteredProductInfrastructure.PRODUCT_CODE, InstallationCode.FOCAL, 60000);
		// The interrupt flag is set before the call, so the wait for proxy 0's answer is
		// interrupted and ends in a PssInternalException.
		Thread.currentThread().interrupt();
		try
		{
			RequestDispatcher.sendAndReceive(0, new ProxyRequestMessage(parameters, new Document(new Element("data"))));
			fail("the wait for the proxy's answer was interrupted");
		}
		catch (PssInternalException e)
		{
			// The flag must still be set when the exception arrives, so the caller can still see
			// the interrupt.
			assertTrue(e.getMessage(), Thread.currentThread().isInterrupted());
		}
		finally
		{
			// Clears the flag in every case, so the thread that runs the next test is not left
			// interrupted.
			Thread.interrupted();
		}
	}

	@Test
	public void createProxyAndSyncFullRegistersTheProxysSyncFileAndRefusesAnUnknownProxy() throws Exception
	{
		// as the 9.0 to 9.5 upgrade of a proxy asks the main (UpgradeScriptV95.sendRequestForSync)
		String proxyId = query("select INPX_ID from PS_INPX_PROXY where INPX_DELETED = 'F' order by INPX_ID").get(0).getChildText("INPX_ID");
		// The sync file name holds the proxy id. The file must exist beforehand, because delete
		// returns true only for a file it removed.
		File syncFile = new File("products/i3fp/sync/etc/100_" + proxyId + "_MAIN_IN_SYNC_DIFF.xml");
		assertTrue(syncFile.delete());
		// The request to /main makes the file again for a known proxy.
		createProxyAndSyncFull(proxyId).sendRequests();
		assertTrue(syncFile.exists());

		// For the unknown id 4242, error checking is turned off so the error comes back as a
		// response instead of an exception, and no file may be written for that id.
		Requestor unknown = createProxyAndSyncFull("4242");
		unknown.setCheckForErrors(false);
		unknown.sendRequests();
		String error = unknown.getFirstResponse().getChild("error").getChildText("description");
		assertTrue(error, error.contains("object id (4242) not found"));
		assertFalse(new File("products/i3fp/sync/etc/100_4242_MAIN_IN_SYNC_DIFF.xml").exists());
	}

	/**
	 * Builds, without sending, a create-proxy-and-sync-full request to in-sync-handler at /main,
	 * carrying the proxy id under a dummy element.
	 */
	private static Requestor createProxyAndSyncFull(String proxyId) throws Exception
	{
		Requestor requestor = new Requestor("in-sync-handler", "/main");
		requestor.addRequest("create-proxy-and-sync-full", new Element("dummy").addContent(new Element("proxy-id").setText(proxyId)));
		return requestor;
	}

	@Test
	public void forcedDetachOnMainDeletesTheProxy() throws Exception
	{
		// Copies proxy 0's row as proxy 9100 with alias gone and host nohost, keeping its create
		// and update times.
		query("insert into PS_INPX_PROXY select 9100, 'gone', 'nohost', 1, 'F', 'F', null, 'T', INPX_CREATE_TIME, INPX_UPDATE_TIME, 'F' from PS_INPX_PROXY where INPX_ID = 0");
		// The detach marks the row deleted rather than removing it; a second detach of the same
		// alias then reports not found.
		cli("-action", "forced-detach-on-main", "-alias", "gone");
		assertEquals("T", query("select INPX_DELETED from PS_INPX_PROXY where INPX_ID = 9100").get(0).getChildText("INPX_DELETED"));
		assertFails("not found", "-action", "forced-detach-on-main", "-alias", "gone");
	}

	@Test
	public void forcedDetachOnProxyAttachesTheServerToItselfAgain() throws Exception
	{
		// the proxy-side detach clears the main's proxies and attaches this server as its own main
		cli("-action", "forced-detach-on-proxy");
		// After the detach exactly one enabled, undeleted proxy remains. It has the alias
		// localhost and one undeleted MN installation on its server.
		List<Element> proxies = query("select INPX_ID, INPX_ALIAS from PS_INPX_PROXY where INPX_DELETED = 'F' and INPX_ENABLED = 'T'");
		assertEquals(1, proxies.size());
		assertEquals("localhost", proxies.get(0).getChildText("INPX_ALIAS"));
		assertEquals(1, query("select INLL_ID from PS_INLL_INSTALLATION join PS_INSM_SERVER_MACHINE on INSM_ID = INLL_INSM_ID where INLL_DELETED = 'F' "
				+ "and INLL_INIT_CODE = 'MN' and INSM_INPX_ID = " + proxies.get(0).getChildText("INPX_ID")).size());
	}

	@Test
	public void renameRemoteServerRenamesOnlyAServerWithoutListener() throws Exception
	{
		// a remote server: a copy of the main's server row with no installation
		query("insert into PS_INSM_SERVER_MACHINE select 9001, INSM_INPX_ID, 'remote1', 'remote1', 'F', INSM_JRE, 0, INSM_PRECISE_HOME, "
				+ "INSM_PLATFORM_FLAVOR, INSM_PLATFORM_OS, INSM_PLATFORM_MODEL, INSM_PLATFORM_CPUS, INSM_PLATFORM_CORES, INSM_PLATFORM_BITS, "
				+ "INSM_PLATFORM_VERSION, INSM_TIME_OFFSET, INSM_TZ_OFFSET, INSM_DAYLIGHT, INSM_RELAY, INSM_ENABLED, INSM_MONITORED, INSM_VM, "
				+ "INSM_SSL, INSM_SSL_PORT, INSM_CONSUMER, INSM_CONSUME_TARGET, INSM_BIND, INSM_CLEAN_VERSION, INSM_CREATE_TIME, INSM_UPDATE_TIME, "
				+ "INSM_DELETED from PS_INSM_SERVER_MACHINE where INSM_ID = (select min(INLL_INSM_ID) from PS_INLL_INSTALLATION where INLL_DELETED = 'F')");
		// The new row copies the proxy id of the server with the lowest installed id, so that
		// proxy's alias is the one to pass.
		String alias = query("select INPX_ALIAS from PS_INPX_PROXY join PS_INSM_SERVER_MACHINE on INSM_INPX_ID = INPX_ID where INSM_ID = 9001").get(0).getChildText("INPX_ALIAS");
		// The new name is given as Remote2 and stored lower-cased, as the next assertion shows;
		// the physical name is lower-cased the same way.
		cli("-action", "rename-remote-server", "-proxy-alias", alias, "-old-name", "remote1", "-new-name", "Remote2");
		assertEquals("remote2", query("select INSM_NAME from PS_INSM_SERVER_MACHINE where INSM_ID = 9001").get(0).getChildText("INSM_NAME"));
		cli("-action", "rename-server-physical-name", "-server", "remote2", "-server-physical-name", "Remote2.local", "-proxy-alias", alias);
		assertEquals("remote2.local", query("select INSM_FULL_NAME from PS_INSM_SERVER_MACHINE where INSM_ID = 9001").get(0).getChildText("INSM_FULL_NAME"));
		// A server that has an undeleted installation cannot be renamed as a remote server and
		// fails with code 17945.
		String listener = query("select INSM_NAME from PS_INSM_SERVER_MACHINE where INSM_ID = (select min(INLL_INSM_ID) from PS_INLL_INSTALLATION where INLL_DELETED = 'F')").get(0).getChildText("INSM_NAME");
		assertFails("17945", "-action", "rename-remote-server", "-proxy-alias", alias, "-old-name", listener, "-new-name", "remote3");
	}

	@Test
	public void renameServerRunsOnlyOnTheServerItselfWithANewName() throws Exception
	{
		// A new name that differs only in case counts as the same name, and another server's name
		// is refused because the action must run on the server itself.
		assertFails("should be different", "-action", "rename-server", "-proxy-alias", "main", "-old-name", "localhost", "-new-name", "LocalHost");
		assertFails("must run on server itself", "-action", "rename-server", "-proxy-alias", "main", "-old-name", "otherhost", "-new-name", "newhost");
	}

	private static void cli(String... arguments) throws Exception
	{
		CliScript.runCli(withLogin(arguments), false);
	}

	/**
	 * Runs an action that is expected to fail. If it passes, the test fails; otherwise the
	 * PssInternalException message must contain the expected text or code.
	 */
	private static void assertFails(String expected, String... arguments) throws Exception
	{
		try
		{
			CliScript.runCli(withLogin(arguments), false);
			fail("no error for " + String.join(" ", arguments));
		}
		catch (PssInternalException e)
		{
			assertTrue(e.getMessage(), e.getMessage().contains(expected));
		}
	}

	/**
	 * Returns a new array with the action's arguments first and the login after them; for example,
	 * 2 arguments give 6 entries.
	 */
	private static String[] withLogin(String[] arguments)
	{
		String[] all = new String[arguments.length + LOGIN.length];
		System.arraycopy(arguments, 0, all, 0, arguments.length);
		System.arraycopy(LOGIN, 0, all, arguments.length, LOGIN.length);
		return all;
	}

	@SuppressWarnings("unchecked")
	private static List<Element> query(String sql) throws Exception
	{
		// Every statement, inserts and updates included, is sent as free query 1 to the main
		// server on localhost at the test port. The rows come back under rowset id 1, and callers
		// that change data ignore the list.
		QueriesBuilder queries = new QueriesBuilder("main", false);
		queries.addFreeQuery("1", sql, null);
		Document answer = queries.sendRequestToServer("localhost", MainServerTestSupport.PORT);
		return XPath.selectNodes(answer, "/rowsets/rowset[@id='1']/row");
	}

	private static void write(File file, String text) throws Exception
	{
		// Prefixes the XML declaration and writes UTF-8 bytes, replacing any existing file.
		Files.write(file.toPath(), ("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n" + text).getBytes(StandardCharsets.UTF_8));
	}

	private static void entry(ZipOutputStream out, String name, String text) throws Exception
	{
		// Each entry gets the same XML declaration; closeEntry ends it before the next
		// putNextEntry.
		out.putNextEntry(new ZipEntry(name));
		out.write(("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n" + text).getBytes(StandardCharsets.UTF_8));
		out.closeEntry();
	}
}
