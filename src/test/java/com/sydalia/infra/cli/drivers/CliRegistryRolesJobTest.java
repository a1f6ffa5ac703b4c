/*
 * Tests that run registry, integrity, role, user, logger, support and inventory actions of the
 * command line in this JVM, against a main server started once for the class. Input goes in
 * through XML files written to the working directory and through rows inserted by free SQL queries
 * or MainServerTestSupport. Results are read back from output files, zip entries, spreadsheets,
 * query rows or server responses. The helpers cli, write, read, query and assertFails are
 * package-visible and reused by CliLdapSyncJobTest. cli waits for the roles sync after each
 * action, so queries that follow see the changes, and assertFails searches the whole chain of
 * causes for the expected text.
 */
package com.sydalia.infra.cli.drivers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.sydalia.infra.cli.CliScript;
import com.sydalia.infra.i3focalpoint.MainServerTestSupport;
import com.sydalia.shared.exception.PssInternalException;
import com.sydalia.shared.retriever.QueriesBuilder;
import com.sydalia.shared.util.requests.Requestor;

import java.io.File;
import java.io.FileInputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;
import java.util.zip.ZipFile;

import org.apache.poi.hssf.usermodel.HSSFSheet;
import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.Row;
import org.jdom.Document;
import org.jdom.Element;
import org.jdom.input.SAXBuilder;
import org.jdom.xpath.XPath;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The registry, integrity, roles and diagnostics actions of the command line, run through CliScript against
 * the main server started in this JVM from the shipped root.
 */
public class CliRegistryRolesJobTest
{
	@BeforeClass
	public static void start() throws Exception
	{
		// Runs once; the database and files persist across tests, so each test uses its own names
		// and row ids.
		MainServerTestSupport.start();
	}

	@Test
	public void registrySetThenGetReturnsTheSetTree() throws Exception
	{
		write("relay.xml", "<settings><active>false</active><port>21099</port></settings>");
		// Set at the relay path with a file whose root is settings, the tree is then read back
		// from the relay/settings path.
		cli("-action", "registry-set", "-registry-path", "/registry/products/infrastructure/relay", "-input-file", "relay.xml");
		cli("-action", "registry-get", "-registry-path", "/registry/products/infrastructure/relay/settings", "-output-file", "relay-out.xml");
		assertEquals("21099", read("relay-out.xml").getChildText("port"));
		// The error for a missing path includes that path.
		assertFails("/registry/products/infrastructure/nosuch", "-action", "registry-get", "-registry-path", "/registry/products/infrastructure/nosuch");
	}

	@Test
	public void i3fpIvpReportsARegistryFileWhoseRootIsNotItsName() throws Exception
	{
		// The shipped registry passes first, so the later failure comes from the added file alone.
		cli("-action", "i3fp-ivp");
		File bad = new File("products/i3fp/registry/products/infrastructure/misnamed.xml");
		// The file is named misnamed.xml but its root element is other.
		Files.write(bad.toPath(), "<other/>".getBytes(StandardCharsets.UTF_8));
		try
		{
			assertFails("misnamed.xml", "-action", "i3fp-ivp");
		}
		finally
		{
			// Removed in finally, so later integrity runs do not report it.
			bad.delete();
		}
	}

	@Test
	public void rolesAndUsersAreAddedChangedExportedAndSummarized() throws Exception
	{
		write("roles.xml", "<roles>" + role("viewers", "MONITOR", "VIEW") + role("runners", "BASIC", "EXECUTE") + "</roles>");
		// Roles must exist before the users that refer to them.
		cli("-action", "manage-roles", "-roles-parametersfile", "roles.xml");
		write("users.xml", "<users>" + user("carol", "viewers") + user("dave", "runners") + "</users>");
		cli("-action", "manage-users", "-roles-parametersfile", "users.xml");
		write("change.xml", "<users><user><parameter name=\"action\" value=\"edit\"/><parameter name=\"user-name\" value=\"carol\"/>"
				+ "<parameter name=\"user-new-name\" value=\"carol-b\"/><parameter name=\"user-roles\"><row role-name=\"viewers\"/></parameter></user>"
				+ "<user><parameter name=\"action\" value=\"delete\"/><parameter name=\"user-name\" value=\"dave\"/></user></users>");
		// One user is renamed and keeps viewers, and the other user is deleted.
		cli("-action", "manage-users", "-roles-parametersfile", "change.xml");

		cli("-action", "roles-export", "-mode", "all", "-output-file", "export.xml");
		String export = new String(Files.readAllBytes(new File("export.xml").toPath()), StandardCharsets.UTF_8);
		// The export holds the renamed user, not the deleted one, and still the runners role,
		// which outlived its only user.
		assertTrue(export, export.contains("\"carol-b\"") && !export.contains("\"dave\"") && export.contains("\"runners\""));

		cli("-action", "permissions-summary", "-user-name", "carol-b", "-output-file", "summary.xml");
		Element role = read("summary.xml").getChild("roles-permissions-summary").getChild("role");
		assertEquals("viewers", role.getAttributeValue("role-name"));
		// Permission keys join type and operation with a dot: MONITOR and VIEW give MONITOR.VIEW.
		assertEquals("MONITOR.VIEW", role.getChild("permission").getAttributeValue("key"));

		// carol-b holds viewers alone: deleting it would leave her without a role
		write("delete.xml", "<roles><role><parameter name=\"action\" value=\"delete\"/><parameter name=\"role-name\" value=\"viewers\"/></role></roles>");
		assertFails("without assigned roles", "-action", "manage-roles", "-roles-parametersfile", "delete.xml");
	}

	@Test
	public void cleanLoggerCacheDeletesTheCacheFilesThroughTheListener() throws Exception
	{
		// Paths are relative to the working directory; mkdirs creates the cache folder if missing.
		File cache = new File("infra/logger/c-logger/cache");
		cache.mkdirs();
		write("infra/logger/c-logger/cache/one.cache", "1");
		write("infra/logger/c-logger/cache/two.cache", "2");
		// Two cache files exist before the action, and none must be left after it.
		cli("-action", "clean-logger-cache", "-server", "localhost");
		assertEquals(0, cache.list().length);
		// An unknown server name is refused with "server not found".
		assertFails("server not found", "-action", "clean-logger-cache", "-server", "nosuch");
	}

	@Test
	public void supportOfAListenerServerZipsTheFilesItsHarvesterSends() throws Exception
	{
		// the harvester's folder of uncommitted lists, which git cannot ship empty
		new File("infra/harvester/lost").mkdirs();
		// a listener server at 127.0.0.2: the files come over the socket from the in-harvester entry
		query("insert into PS_INSM_SERVER_MACHINE select 9001, INSM_INPX_ID, 'remote-listener', '127.0.0.2', INSM_INSTALLATION_AGENT, INSM_JRE, INSM_PORT, "
				+ "INSM_PRECISE_HOME, INSM_PLATFORM_FLAVOR, INSM_PLATFORM_OS, INSM_PLATFORM_MODEL, INSM_PLATFORM_CPUS, INSM_PLATFORM_CORES, INSM_PLATFORM_BITS, "
				+ "INSM_PLATFORM_VERSION, INSM_TIME_OFFSET, INSM_TZ_OFFSET, INSM_DAYLIGHT, INSM_RELAY, INSM_ENABLED, INSM_MONITORED, INSM_VM, "
				+ "INSM_SSL, INSM_SSL_PORT, INSM_CONSUMER, INSM_CONSUME_TARGET, INSM_BIND, INSM_CLEAN_VERSION, INSM_CREATE_TIME, INSM_UPDATE_TIME, "
				+ "INSM_DELETED from PS_INSM_SERVER_MACHINE where INSM_ID = (select min(INLL_INSM_ID) from PS_INLL_INSTALLATION where INLL_DELETED = 'F')");
		// Copies the MN installation as a BA installation with id 9002 on server 9001.
		query("insert into PS_INLL_INSTALLATION select 9002, 'BA', 'IN', 9001, INLL_STATUS, INLL_ERRORS, INLL_ENABLED, INLL_VERSION, 9002, INLL_VENDOR, "
				+ "INLL_MONITORED, INLL_CREATE_TIME, INLL_UPDATE_TIME, 'F' from PS_INLL_INSTALLATION where INLL_INIT_CODE = 'MN'");
		// Closes the zip when the checks end; entries are keyed by the path
		// ./localhost/<server>/files/....
		try (ZipFile zip = support("remote-listener"))
		{
			assertNotNull(zip.getEntry("./localhost/remote-listener/files/infra/setup.xml"));
			// the main server is always added, and full takes the express files too
			assertNotNull(zip.getEntry("./localhost/localhost/files/infra/setup.xml"));
			assertNotNull(zip.getEntry("./localhost/localhost/files/logs/infra.i3fp.log"));
		}
		finally
		{
			// the integrity check wants more rows for a listener's installation than this test records
			query("delete from PS_INLL_INSTALLATION where INLL_ID = 9002");
			query("delete from PS_INSM_SERVER_MACHINE where INSM_ID = 9001");
		}
		// quick is not a support mode; the message lists the accepted modes express and full.
		assertFails("express,full", "-action", "support", "-mode", "quick", "-servers", "localhost");
	}

	@Test
	public void inventoryReportListsTheServersWithTheDetailsOfTheInstalledOnes() throws Exception
	{
		// a server with an installed agent and a server without
		String time = ",'2026-12-17 00:00:00.000000','2026-12-17 00:00:00.000000','F')";
		// The two servers differ in the fifth column, 'T' for agent31 and 'F' for agent32.
		MainServerTestSupport.execute("INSERT INTO PS_INSM_SERVER_MACHINE VALUES(9011,0,'agent31','agent31','T','T',22031,'/tmp/a31','UNIX','Linux','x86_64',8,4,64,'6.18',0,0,0,'F','T','T','F','F',0,'F',NULL,'F',NULL" + time,
				"INSERT INTO PS_INSM_SERVER_MACHINE VALUES(9012,0,'agent32','agent32','F','T',22032,'/tmp/a32','UNIX','Linux','x86_64',8,4,64,'6.18',0,0,0,'F','T','T','F','F',0,'F',NULL,'F',NULL" + time);
		try
		{
			cli("-action", "inventory-report", "-output-file", "inventory.xls");
			try (HSSFWorkbook book = new HSSFWorkbook(new FileInputStream("inventory.xls")))
			{
				HSSFSheet servers = book.getSheet("Servers");
				// The installed server shows its port, home, platform and CPU details, then
				// localhost.
				assertEquals("agent31 22031 /tmp/a31 UNIX Linux x86_64 8 4 64 6.18 localhost", row(servers, "agent31"));
				// The other server shows NA in each of the nine detail cells and still ends with
				// localhost.
				assertEquals("agent32 NA NA NA NA NA NA NA NA NA localhost", row(servers, "agent32"));
			}
		}
		finally
		{
			// Deletes both servers, whether or not the report succeeded.
			MainServerTestSupport.execute("DELETE FROM PS_INSM_SERVER_MACHINE WHERE INSM_ID IN (9011, 9012)");
		}
	}

	@Test
	public void aRoleIsRenamedToItsNameInOtherLetterCase() throws Exception
	{
		write("case-roles.xml", "<roles>" + role("auditors", "MONITOR", "VIEW") + "</roles>");
		cli("-action", "manage-roles", "-roles-parametersfile", "case-roles.xml");
		write("case-rename.xml", "<roles><role><parameter name=\"action\" value=\"edit\"/><parameter name=\"role-name\" value=\"auditors\"/>"
				+ "<parameter name=\"role-new-name\" value=\"Auditors\"/></role></roles>");
		cli("-action", "manage-roles", "-roles-parametersfile", "case-rename.xml");
		// group_concat over every case-insensitive match returns one name, so the rename changed
		// the letter case and added no second role.
		assertEquals("Auditors", MainServerTestSupport.value("select group_concat(INRO_NAME) from PS_INRO_ROLES where lower(INRO_NAME) = 'auditors'"));
	}

	@Test
	public void aUserRenamedWithCapitalsIsStoredInLowerCase() throws Exception
	{
		write("case-user-roles.xml", "<roles>" + role("case-viewers", "MONITOR", "VIEW") + "</roles>");
		cli("-action", "manage-roles", "-roles-parametersfile", "case-user-roles.xml");
		write("case-users.xml", "<users>" + user("gina", "case-viewers") + "</users>");
		cli("-action", "manage-users", "-roles-parametersfile", "case-users.xml");
		write("case-user-rename.xml", "<users><user><parameter name=\"action\" value=\"edit\"/><parameter name=\"user-name\" value=\"gina\"/>"
				+ "<parameter name=\"user-new-name\" value=\"Gina-B\"/></user></users>");
		cli("-action", "manage-users", "-roles-parametersfile", "case-user-rename.xml");
		// The new name arrives as Gina-B and must be stored lower-cased.
		assertEquals("gina-b", MainServerTestSupport.value("select group_concat(INUS_NAME) from PS_INUS_USERS where lower(INUS_NAME) = 'gina-b'"));
	}

	@Test
	public void deletingAUserByAnIdThatNoLongerExistsIsNoError() throws Exception
	{
		Element data = new Element("data").addContent(new Element("user-id").setText("98765"));
		// Sent as the GUI would send it; an id no user holds still gives a response with no error
		// element.
		Element response = MainServerTestSupport.sendAsGui(new Requestor("in-roles", "localhost", MainServerTestSupport.PORT), "delete-user", data);
		assertNull(response.getChild("error"));
	}

	@Test
	public void usersPasswordsGoOnlyToAUserWhoMayEditUsers() throws Exception
	{
		write("view-roles.xml", "<roles>" + role("admin-viewers", "ADMINISTRATE", "VIEW") + "</roles>");
		cli("-action", "manage-roles", "-roles-parametersfile", "view-roles.xml");
		write("view-users.xml", "<users>" + user("erin", "admin-viewers") + "</users>");
		cli("-action", "manage-users", "-roles-parametersfile", "view-users.xml");

		String erin = null;
		// As login user 1, every row carries a non-empty password, and erin's id is picked up on
		// the way.
		for (Object row : users("1").getChildren("row"))
		{
			assertTrue(((Element) row).getChildText("password").length() > 0);
			if ("erin".equals(((Element) row).getChildText("user-name")))
				erin = ((Element) row).getChildText("user-id");
		}
		// As erin, whose role may only view administration, every row's password is empty.
		for (Object row : users(erin).getChildren("row"))
			assertEquals("", ((Element) row).getChildText("password"));
	}

	private static Element users(String loginUserId) throws Exception
	{
		Requestor requestor = new Requestor("in-roles", "localhost", MainServerTestSupport.PORT);
		// The login user id decides which fields the response fills.
		requestor.addRequest("get-users", new Element("dummy").addContent(new Element("login-user-id").setText(loginUserId)));
		requestor.sendRequests();
		return requestor.getFirstResponse().getChild("rowset");
	}

	private static String row(HSSFSheet sheet, String server)
	{
		// Returns the first row whose first cell equals the server, or null when none does.
		for (Row row : sheet)
			if (row.getCell(0).getStringCellValue().equals(server))
			{
				String values = "";
				for (Cell cell : row)
					values += (values.isEmpty() ? "" : " ") + cell.getStringCellValue();
				return values;
			}
		return null;
	}

	private static String role(String name, String type, String operation)
	{
		// One role for all resources in the technology scope, with a single permission of the
		// given type and operation.
		return "<role><parameter name=\"action\" value=\"add\"/><parameter name=\"role-name\" value=\"" + name + "\"/>"
				+ "<parameter name=\"role-scope\" value=\"TECHNOLOGY\"/><parameter name=\"resources\" value=\"ALL\"/>"
				+ "<parameter name=\"permissions\"><row permission-type=\"" + type + "\" permission-operation=\"" + operation + "\"/></parameter></role>";
	}

	private static String user(String name, String role)
	{
		// Each user's clear password is the name prefixed with pw-, with one role.
		return "<user><parameter name=\"action\" value=\"add\"/><parameter name=\"user-name\" value=\"" + name + "\"/>"
				+ "<parameter name=\"user-clear-password\" value=\"pw-" + name + "\"/>"
				+ "<parameter name=\"user-roles\"><row role-name=\"" + role + "\"/></parameter></user>";
	}

	static void write(String file, String text) throws Exception
	{
		// Overwrites an existing file; the path is relative to the working directory.
		Files.write(new File(file).toPath(), text.getBytes(StandardCharsets.UTF_8));
	}

	static Element read(String file) throws Exception
	{
		return new SAXBuilder().build(new File(file)).getRootElement();
	}

	static void cli(String... arguments) throws Exception
	{
		CliScript.runCli(CliJobSupport.withAdmin(arguments), false);
		// Waits for the roles sync after every action, so the next query or action sees the
		// change.
		MainServerTestSupport.awaitRolesSync();
	}

	private static ZipFile support(String server) throws Exception
	{
		// The archive is named after the server, so runs for different servers do not overwrite
		// each other.
		cli("-action", "support", "-mode", "full", "-servers", server, "-output-file", "support-" + server + ".zip");
		return new ZipFile("support-" + server + ".zip");
	}

	static List<Element> query(String sql) throws Exception
	{
		// One free query with id 1 against the main database; the rows are taken from the rowset
		// of that id.
		QueriesBuilder queries = new QueriesBuilder("main", false);
		queries.addFreeQuery("1", sql, null);
		Document answer = queries.sendRequestToServer("localhost", MainServerTestSupport.PORT);
		return XPath.selectNodes(answer, "/rowsets/rowset[@id='1']/row");
	}

	static void assertFails(String expected, String... arguments) throws Exception
	{
		try
		{
			// An action that succeeds fails the test through the AssertionError of fail, which is
			// not caught.
			cli(arguments);
			fail("no error for " + String.join(" ", arguments));
		}
		catch (PssInternalException e)
		{
			String messages = "";
			// Joins the messages of the exception and every cause, so the expected text may sit in
			// any of them.
			for (Throwable cause = e; cause != null; cause = cause.getCause())
				messages += cause.getMessage() + "\n";
			assertTrue(messages, messages.contains(expected));
		}
	}
}
