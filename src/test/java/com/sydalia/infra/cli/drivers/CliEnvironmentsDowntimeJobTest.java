/*
 * Tests that run command-line actions in this JVM through CliScript.runCli, each with the
 * administrator's login appended, against a main server started once for the class. Most tests set
 * up input by writing XML files into the working directory or inserting rows through
 * MainServerTestSupport, run one or more actions, and then check exported files, query results or
 * the error text. Expected failures go through assertFails, which accepts a PssInternalException
 * or NumberFormatException whose message holds a given fragment. One test instead adds an
 * environment through setup requests, sharing a session id across a start, an add and a progress
 * poll. The server and its database persist across tests, so each test uses its own names and row
 * ids.
 */
package com.sydalia.infra.cli.drivers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.sydalia.infra.actionitem.core.ActionItem;
import com.sydalia.infra.actionitem.core.ActionItemOrigin;
import com.sydalia.infra.actionitem.core.ActionItems;
import com.sydalia.infra.cli.CliScript;
import com.sydalia.infra.db.DbInstallation;
import com.sydalia.infra.setup.core.types.mode.SetupModeUninstall;
import com.sydalia.infra.i3focalpoint.MainServerTestSupport;
import com.sydalia.shared.exception.PssInternalException;

import com.sydalia.shared.util.requests.Requestor;
import com.sydalia.shared.util.ui.UiMessage;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;

import org.jdom.Element;
import org.jdom.input.SAXBuilder;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The environments, downtime, action item, settings and agents actions of the command line, run
 * through CliScript against the main server started in this JVM from the shipped root.
 */
public class CliEnvironmentsDowntimeJobTest
{
	/**
	 * Runs once before all tests, so every test sees the rows and settings that earlier tests left
	 * behind.
	 */
	@BeforeClass
	public static void start() throws Exception
	{
		MainServerTestSupport.start();
	}

	@Test
	public void transactionColoringIsUpdatedForAnEnvironmentSetupAdds() throws Exception
	{
		// The environment has to exist before the coloring update can find it by name.
		addEnvironment("prod");
		cli("-action", "smartlink-transaction-coloring-update", "-environment-name", "prod");
		// An unknown environment name is rejected, with "not found" in the error message.
		assertFails("not found", "-action", "smartlink-transaction-coloring-update", "-environment-name", "nosuch");
	}

	@Test
	public void importedGroupingAndLocationsAreExportedAndUpdated() throws Exception
	{
		// The web group is for every proxy and has two identifiers, the first carrying
		// RULE_CUSTOM1 2.5; the batch group is bound to the proxy localhost.
		write("grouping.xml", "<grouping><group name='web' proxy_alias='*' entity='INST' technology='OR'>"
				+ "<identifier name='www' RULE_CUSTOM1='2.5'/><identifier name='shop.*'/></group>"
				+ "<group name='batch' proxy_alias='localhost' entity='INST' technology='OR'><identifier name='nightly'/></group></grouping>");
		write("locations.xml", "<locations><location name='office' proxy_alias='*'><ip from='127.0.0.1' to='127.0.0.9'/></location>"
				+ "<location name='lab' proxy_alias='localhost'><ip from='127.0.2.1' to='127.0.2.2'/></location></locations>");
		cli("-action", "import-settings", "-dialog", "grouping", "-settingsfile", "grouping.xml");
		cli("-action", "import-settings", "-dialog", "locations", "-settingsfile", "locations.xml");
		// Exports run after the imports, so the output files show what the imports stored.
		cli("-action", "export-settings", "-dialog", "grouping", "-settingsfile", "grouping-out.xml");
		cli("-action", "export-settings", "-dialog", "locations", "-settingsfile", "locations-out.xml");
		// The first exported group is taken to be web; its custom value comes back in exponent
		// form, as 2.5E0, so the text is compared and not the number.
		Element web = (Element) new SAXBuilder().build(new File("grouping-out.xml")).getRootElement().getChildren("group").get(0);
		assertEquals("2.5E0", ((Element) web.getChildren("identifier").get(0)).getAttributeValue("RULE_CUSTOM1"));
		// The second location is taken to be lab, whose proxy alias has to survive the round trip.
		Element lab = (Element) new SAXBuilder().build(new File("locations-out.xml")).getRootElement().getChildren("location").get(1);
		assertEquals("localhost", lab.getAttributeValue("proxy_alias"));
		// Runs with no arguments beyond the action, after both imports.
		cli("-action", "settings-update");
		// The group has no technology attribute, so the import is refused with a message about the
		// technology code.
		write("bad.xml", "<grouping><group name='web' proxy_alias='*' entity='INST'><identifier name='x'/></group></grouping>");
		assertFails("valid technology code", "-action", "import-settings", "-dialog", "grouping", "-settingsfile", "bad.xml");
	}

	@Test
	public void importingAGroupAgainAddsNoRule() throws Exception
	{
		write("grouping-again.xml", "<grouping><group name='again' proxy_alias='*' entity='INST' technology='OR'>"
				+ "<identifier name='one'/><identifier name='two'/></group></grouping>");
		// The same file is imported twice; the export must then show two identifiers for the group
		// rather than four.
		cli("-action", "import-settings", "-dialog", "grouping", "-settingsfile", "grouping-again.xml");
		cli("-action", "import-settings", "-dialog", "grouping", "-settingsfile", "grouping-again.xml");
		cli("-action", "export-settings", "-dialog", "grouping", "-settingsfile", "grouping-again-out.xml");
		assertEquals(2, exported("grouping-again-out.xml", "group", "again").getChildren("identifier").size());
	}

	@Test
	public void importingAnSlaAgainAddsNoRule() throws Exception
	{
		// One SLA definition with a single identifier and an empty activity-type.
		write("sla-again.xml", "<sla><sla name='again' proxy_alias='*' entity='INST' technology='OR' sla-type='S' red='9' yellow='5'"
				+ " activity-type=''><identifier name='one'/></sla></sla>");
		cli("-action", "import-settings", "-dialog", "sla", "-settingsfile", "sla-again.xml");
		cli("-action", "import-settings", "-dialog", "sla", "-settingsfile", "sla-again.xml");
		cli("-action", "export-settings", "-dialog", "sla", "-settingsfile", "sla-again-out.xml");
		// Two imports of the same SLA still leave one identifier.
		assertEquals(1, exported("sla-again-out.xml", "sla", "again").getChildren("identifier").size());
	}

	@Test
	public void agentsControlChecksWhatItIsAskedAndTheScriptGoesThroughTheListener() throws Exception
	{
		// refused before any agent is asked
		assertFails("not agent", "-action", "control-agent", "-server", "localhost", "-product", "IN", "-installation", "MN", "-type", "status");
		// A named instance is refused for the FP installation.
		assertFails("instance must NOT be specified", "-action", "control-agent", "-server", "localhost", "-product", "IN", "-installation", "FP",
				"-instance-name", "orcl1", "-type", "status");
		// restart is not an accepted type for the local agent control.
		assertFails("invalid type", "-action", "control-agent-local", "-product", "IN", "-installation", "INBA", "-type", "restart");
		// Writes the stop script under distribution, which has to hold the FP stop command.
		cli("-action", "agents-script", "-server", "localhost", "-type", "stop");
		assertTrue(new String(Files.readAllBytes(Paths.get("distribution/stop_precise.sh")), StandardCharsets.UTF_8).contains("-t FP -o stop"));
		// Listing services is refused for localhost with "only windows allowed".
		assertFails("only windows allowed", "-action", "services-list", "-server", "localhost");
	}

	@Test
	public void anUpperCaseIvpOfTheLocalAgentIsReported() throws Exception
	{
		// Passes as long as the upper-case IVP type runs without throwing.
		cli("-action", "control-agent-local", "-product", "IN", "-installation", "INBA", "-type", "IVP");
	}

	@Test
	public void downtimeUpdateShiftsTheRulesByWholeHoursOnly() throws Exception
	{
		// a daily rule from 1 December, 01:00 to 02:00, on an instance of a recorded server
		MainServerTestSupport.insertRows("PS_INSM_SERVER_MACHINE VALUES(985,0,'agent19','agent19','T','T',22050,'/tmp/a19','UNIX','Linux','x86_64',8,8,64,'6.18',0,0,0,'F','T','T','F','F',0,'F',NULL,'F',NULL",
				"PS_INCE_INSTANCE VALUES(986,'orcl9','OR',985,NULL,'T',NULL,NULL,NULL,20,5,'','','','','T','F'",
				"PS_INDR_DOWNTIME_RULES VALUES(987,986,'2026-12-01 00:00:00',NULL,'D','01:00','02:00',1,NULL,NULL,NULL,NULL,NULL,NULL,''");
		// The rule runs daily from 01:00 to 02:00; an offset of 2 moves it to 03:00 to 04:00 on
		// the same day.
		cli("-action", "downtime-update", "-offset", "2");
		// The earliest calendar entry of rule 987 must start at 03:00, which is 01:00 plus the
		// two-hour offset.
		assertEquals("2026-12-01 03:00:00.000000", MainServerTestSupport.value("select min(INDC_START_TIME) from PS_INDC_DOWNTIME_CALENDAR where INDC_INDR_ID = 987"));
		// A non-numeric offset fails parsing with a NumberFormatException, whose message quotes
		// the input, so the fragment "two" is searched for.
		assertFails("two", "-action", "downtime-update", "-offset", "two");
	}

	@Test
	public void actionItemsAreListedAndHandlingNeedsAType() throws Exception
	{
		cli("-action", "action-item-list");
		// Handling an action item without -type is refused.
		assertFails("argument (-type) must be provided", "-action", "action-item-handle");
	}

	@Test
	public void anUninstallDeletesTheItemItIsAskedForAndKeepsTheUninstallItemOfTheSameResource() throws Exception
	{
		// Closes each VALUES list with the create time, the update time and the deleted flag 'F'.
		String time = ",'2026-12-17 00:00:00.000000','2026-12-17 00:00:00.000000','F')";
		// Server 980 and installation 981 on it, so the action items below have a resource to
		// point to.
		MainServerTestSupport.execute("INSERT INTO PS_INSM_SERVER_MACHINE VALUES(980,0,'agent18','agent18','T','T',22040,'/tmp/a18','UNIX','Linux','x86_64',8,8,64,'6.18',0,0,0,'F','T','T','F','F',0,'F',NULL,'F',NULL" + time,
				"INSERT INTO PS_INLL_INSTALLATION VALUES(981,'INBA','IN',980,NULL,NULL,'T','9.5.1',981,NULL,'T'" + time);
		try
		{
			DbInstallation installation = DbInstallation.loadById(981, true);
			// The uninstall item is added first, then an install item for the same installation
			// with the same message.
			new ActionItem(installation, null, ActionItemOrigin.UNINSTALL, null, new UiMessage(11981), null).add();
			ActionItem installItem = new ActionItem(installation, null, ActionItemOrigin.INSTALL, null, new UiMessage(11981), null);
			installItem.add();
			// Deleting for an uninstall event has to remove the install item and keep the
			// uninstall item of the same resource.
			installItem.deletePerEvent(new SetupModeUninstall());

			// Exactly one pending item with message 11981 must remain, and it must be the
			// uninstall one.
			ActionItems left = ActionItems.getPendingItems(11981);
			assertEquals(1, left.getSize());
			assertTrue(left.getItems().getFirst().isMatchByOrigin(ActionItemOrigin.UNINSTALL));
		}
		finally
		{
			// Deletes the rows that depend on others first: action items, then the installation,
			// then the server.
			MainServerTestSupport.execute("DELETE FROM PS_INAI_ACTION_ITEM WHERE INAI_INLL_ID = 981", "DELETE FROM PS_INLL_INSTALLATION WHERE INLL_ID = 981",
					"DELETE FROM PS_INSM_SERVER_MACHINE WHERE INSM_ID = 980");
		}
	}

	private static void cli(String... arguments) throws Exception
	{
		// The admin user and password are appended after the given arguments.
		CliScript.runCli(CliJobSupport.withAdmin(arguments), false);
	}

	/**
	 * As the setup's environment step adds one: in a session of in-setup-progress, polled until done.
	 */
	private static void addEnvironment(String name) throws Exception
	{
		// The session id from the start request is sent with each later request of the same setup.
		String session = setup("__session_start", new Element("dummy")).getChildText("session-id");
		Element parameters = new Element("parameters");
		parameters.addContent(new Element("parameter").setAttribute("name", "environment-name").setAttribute("value", name));
		parameters.addContent(new Element("parameter").setAttribute("name", "proxy").setAttribute("value", "localhost"));
		// Asks for the environment with the given name, using localhost as its proxy.
		Element answer = setup("setup-add-environment", new Element("dummy").addContent(parameters)
				.addContent(new Element("session-id").setText(session)));
		// Keeps polling while the answer still holds a progress element, with no wait between
		// polls; after 50 polls it returns without failing even if the setup is still running.
		for (int i = 0; i < 50 && answer.getChild("progress") != null; i++)
			answer = setup("__progress", new Element("dummy").addContent(new Element("session-id").setText(session)));
	}

	private static Element setup(String type, Element data) throws Exception
	{
		Requestor requestor = new Requestor("in-setup-progress", "/main");
		// Adds login-user-id 1 to the given data element itself, so callers pass a fresh element
		// each time.
		requestor.addRequest(type, data.addContent(new Element("login-user-id").setText("1")));
		requestor.sendRequests();
		return requestor.getFirstResponse();
	}

	private static Element exported(String file, String tag, String name) throws Exception
	{
		// Returns the first element with the tag whose name attribute matches; for example, the
		// group named again in the re-imported grouping.
		for (Object definition : new SAXBuilder().build(new File(file)).getRootElement().getChildren(tag))
			if (name.equals(((Element) definition).getAttributeValue("name")))
				return (Element) definition;
		// Fails the test when no exported element has that name.
		throw new AssertionError(name + " not exported to " + file);
	}

	private static void write(String file, String text) throws Exception
	{
		// Paths are relative to the working directory, and an existing file is overwritten.
		Files.write(Paths.get(file), text.getBytes(StandardCharsets.UTF_8));
	}

	private static void assertFails(String expected, String... arguments) throws Exception
	{
		try
		{
			// fail throws an AssertionError, which is not caught below, so an action that succeeds
			// fails the test.
			cli(arguments);
			fail("no error for " + String.join(" ", arguments));
		}
		catch (PssInternalException | NumberFormatException e)
		{
			// Only the caught exception's own message is checked, not the messages of its causes.
			assertTrue(e.getMessage(), e.getMessage().contains(expected));
		}
	}
}
