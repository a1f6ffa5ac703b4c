/*
 * Starts the main server once and inserts the setup rows listed in the class comment. The tests
 * then send GUI requests through helpers. send goes through MainServerTestSupport.sendAsGui.
 * sendDocument posts a whole "requests" document through ClientRequestor. session opens a session
 * and wraps its id. sendInSession polls "__progress". report sends as proxy 0. Tests read error
 * codes, descriptions and row counts from the answers. For the storage and VM reports they also
 * count dependency rows with SQL through MainServerTestSupport.value.
 */
package com.sydalia.infra.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.sydalia.infra.i3focalpoint.MainServerTestSupport;
import com.sydalia.shared.communication.ClientData;
import com.sydalia.shared.communication.ClientRequestor;
import com.sydalia.shared.util.requests.Requestor;


import org.jdom.Document;
import org.jdom.Element;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The GUI's requests that rest on the shipped registry settings (UI access, registry editor,
 * distribution source), on a GUI session, and the downtime and routing handlers that read a whole
 * document, sent to the main server started in-process from the shipped install root. The rows a
 * setup would write (Oracle instances 951 and 952 in app tier 962 of environment 961, the Oracle
 * storage collector 970, a vCenter instance 955 with its Insight installations 971 and 972 on
 * server 950) are put into its database after the start.
 */
public class GuiSettingsRequestsTest
{
	/**
	 * A quoted SQL timestamp literal, used for the create and update time columns of every
	 * inserted row.
	 */
	private static final String TIME = "'2026-12-17 00:00:00.000000'";

	@BeforeClass
	public static void start() throws Exception
	{
		MainServerTestSupport.start();
		// Each entry is a table name followed by VALUES, with no column list. Every value list
		// must therefore match its table's column order and count.
		String[] rows = {
			"PS_INSM_SERVER_MACHINE VALUES(950,0,'agent16','agent16','T','T',22020,'/tmp/a16','UNIX','Linux','x86_64',8,8,64,'6.18',0,0,0,'F','T','T','F','F',0,'F',NULL,'F',NULL," + TIME + "," + TIME + ",'F')",
			"PS_INCE_INSTANCE VALUES(951,'orcl1','OR',950,NULL,'T',NULL,NULL,NULL,20,5,'','','','','T','F'," + TIME + "," + TIME + ",'F')",
			"PS_INTI_TRANSLATED_ID VALUES(951,951,0,'DbInstance'," + TIME + "," + TIME + ",'F')",
			"PS_INEN_ENVIRONMENT VALUES(961,0,'hr','SMT',NULL,-1,961,'F',NULL,NULL,NULL,NULL,NULL,NULL," + TIME + "," + TIME + ",'F')",
			"PS_INAP_APP_TIER VALUES(962,961,'db','OR','DB',NULL,0,0,0,'F',NULL,NULL," + TIME + "," + TIME + ",'F')",
			"PS_INII_INSTANCE_APPTIER VALUES(951,962," + TIME + "," + TIME + ",'F')",
			"PS_INPR_PRODUCT VALUES('OR','Oracle','oracle',NULL," + TIME + "," + TIME + ",'F')",
			"PS_INIT_INSTALLATION_TYPE VALUES('ORSYC','Symmetrix collector','F','F',NULL," + TIME + "," + TIME + ",'F')",
			"PS_INPT_PRODUCT_INSTALLATION_TYPE VALUES('OR','ORSYC','F','F','F',NULL,'F','F'," + TIME + "," + TIME + ",'F')",
			"PS_INLL_INSTALLATION VALUES(970,'ORSYC','OR',950,NULL,NULL,'T','9.5.1',970,NULL,'T'," + TIME + "," + TIME + ",'F')",
			"PS_INPR_PRODUCT VALUES('IS','Insight','insight',NULL," + TIME + "," + TIME + ",'F')",
			"PS_INIT_INSTALLATION_TYPE VALUES('ISVC','VMware vCenter collector','F','F',NULL," + TIME + "," + TIME + ",'F')",
			"PS_INIT_INSTALLATION_TYPE VALUES('ISVM','Virtual machines','F','F',NULL," + TIME + "," + TIME + ",'F')",
			"PS_INPT_PRODUCT_INSTALLATION_TYPE VALUES('IS','ISVC','F','F','F',NULL,'F','F'," + TIME + "," + TIME + ",'F')",
			"PS_INPT_PRODUCT_INSTALLATION_TYPE VALUES('IS','ISVM','F','F','F',NULL,'F','F'," + TIME + "," + TIME + ",'F')",
			"PS_INLL_INSTALLATION VALUES(971,'ISVC','IS',950,NULL,NULL,'T','9.5.1',971,NULL,'T'," + TIME + "," + TIME + ",'F')",
			"PS_INLL_INSTALLATION VALUES(972,'ISVM','IS',950,NULL,NULL,'T','9.5.1',972,NULL,'T'," + TIME + "," + TIME + ",'F')",
			"PS_INCE_INSTANCE VALUES(955,'vc1','VC',950,NULL,'T',NULL,NULL,NULL,20,5,'','','','','T','F'," + TIME + "," + TIME + ",'F')",
			"PS_INTI_TRANSLATED_ID VALUES(955,955,0,'DbInstance'," + TIME + "," + TIME + ",'F')",
			"PS_INIC_INST_CONNECTION VALUES(955,971,'T'," + TIME + "," + TIME + ",'F')",
			"PS_INAP_APP_TIER VALUES(966,961,'vcenter','VC','AP',NULL,0,0,0,'F',NULL,NULL," + TIME + "," + TIME + ",'F')",
			"PS_INII_INSTANCE_APPTIER VALUES(955,966," + TIME + "," + TIME + ",'F')" };
		// Prefixing "INSERT INTO" turns each entry into a whole statement, run one at a time.
		for (String row : rows)
			MainServerTestSupport.execute("INSERT INTO " + row);
	}

	private static Element send(String serviceId, String type, Element data) throws Exception
	{
		return send(new Requestor(serviceId, "localhost", MainServerTestSupport.PORT), type, data);
	}

	/**
	 * Through the /main alias, as the GUI's requests come: they then run as the main's thread.
	 */
	private static Element send(Requestor requestor, String type, Element data) throws Exception
	{
		return MainServerTestSupport.sendAsGui(requestor, type, data);
	}

	private static Element sendDocument(String serviceId, Element root) throws Exception
	{
		ClientRequestor requestor = new ClientRequestor(serviceId, "localhost", MainServerTestSupport.PORT);
		return requestor.sendAndReceive(new ClientData(new Document(root))).getReturnedXml().getRootElement();
	}

	private static Element session(String serviceId) throws Exception
	{
		// The "dummy" root only carries the request data; the session id is read from the answer.
		String id = send(serviceId, "__session_start", new Element("dummy")).getChildText("session-id");
		// The id is wrapped in a fresh "dummy" element, so callers can add more children to it and
		// pass it as request data.
		return new Element("dummy").addContent(new Element("session-id").setText(id));
	}

	/**
	 * A session request answers with its progress while it runs: polled as the GUI does, until it ends or asks the user.
	 */
	private static Element sendInSession(String serviceId, String type, Element data) throws Exception
	{
		// The poll data carries only a copy of the session id. It is cloned again for each poll,
		// because an element can be attached to only one request at a time.
		Element poll = new Element("dummy").addContent((Element) data.getChild("session-id").clone());
		Element answer = send(new Requestor(serviceId, "/main"), type, data);
		// Polling stops when the answer has no progress child, when it holds a user-action, or
		// after 50 polls. The last answer is returned in every case, so a request still running
		// after 50 polls hands back a progress answer.
		for (int i = 0; i < 50 && answer.getChild("progress") != null && answer.getChild("user-action") == null; i++)
			answer = send(new Requestor(serviceId, "/main"), "__progress", (Element) poll.clone());
		return answer;
	}

	private static Element uiAccess(String uiIdentifier) throws Exception
	{
		Element data = new Element("dummy").addContent(new Element("ui-identifier").setText(uiIdentifier));
		// full-access comes back as the text "true" or "false" for the one identifier asked.
		return send("in-ui-access", "check-ui-access", data);
	}

	@Test
	public void administratorHasFullAccessToAddingEnvironments() throws Exception
	{
		assertEquals("true", uiAccess("admin.environments.add").getChildText("full-access"));
	}

	@Test
	public void aUiIdentifierWithoutPermissionDefinitionsIsNotFullAccess() throws Exception
	{
		assertEquals("false", uiAccess("admin.unknown").getChildText("full-access"));
	}

	@Test
	public void registryEditorListsTheFilesOfAFolder() throws Exception
	{
		Element data = session("in-registry-editor").addContent(new Element("path").setText("/registry/products/infrastructure/ui"));
		Element file = sendInSession("in-registry-editor", "get-files-tree", data).getChild("files").getChild("file");
		// The first file listed under the ui folder is expected to be its settings file, not
		// marked as specific.
		assertEquals("/registry/products/infrastructure/ui/settings", file.getChildText("path"));
		assertEquals("false", file.getChildText("is-specific"));
	}

	@Test
	public void fileLocationLooksInTheDistributionSource() throws Exception
	{
		Element data = new Element("dummy").addContent(new Element("file").setText("a.war")).addContent(new Element("proxy").setText("0"));
		String description = send("in-setup-simple", "file-location", data).getChild("error").getChildText("description");
		// No such file exists, so the answer is an error. Only the start of its description, which
		// names the file and the proxy, is compared.
		assertTrue(description, description.startsWith("file (a.war) for proxy (0)"));
	}

	@Test
	public void actionItemsTableAnswersInAGuiSession() throws Exception
	{
		Element table = send("in-action-item-streaming", "get-table", session("in-action-item-streaming"));
		assertEquals("0", table.getChild("rowset").getChild("rowset-info").getChildText("total-rows"));
	}

	@Test
	public void downtimeDialogListsRulesAndCalendar() throws Exception
	{
		// The downtime handler takes a whole document: one "requests" root holding the login user
		// and two requests with ids 1 and 2.
		Element root = new Element("requests").setAttribute("name", "downtime");
		root.addContent(new Element("login-user-id").setText("1"));
		root.addContent(new Element("request").setAttribute("type", "get-rules-list").setAttribute("id", "1"));
		Element calendar = new Element("request").setAttribute("type", "get-calendar").setAttribute("id", "2");
		calendar.addContent(new Element("start-time").setText("2026-12-01 00:00:00.000"));
		calendar.addContent(new Element("end-time").setText("2026-12-31 00:00:00.000"));
		root.addContent(calendar);
		Element answer = sendDocument("in-downtime", root);
		assertEquals("0", answer.getChild("error").getChildText("code"));
		assertEquals("rules", ((Element) answer.getChild("response").getChildren().get(0)).getName());
		// The first response holds rules and the second holds periods, so answers are expected in
		// the order of the requests.
		assertEquals("periods", ((Element) ((Element) answer.getChildren("response").get(1)).getChildren().get(0)).getName());
	}

	@Test
	public void mainRoutingForwardsToTheServiceNamed() throws Exception
	{
		Element root = new Element("requests").setAttribute("name", "route");
		// The routing attribute and the code text name the target service, which answers the
		// get-users request inside.
		root.addContent(new Element("original-message-code").setAttribute("routing", "IN").setText("in-roles"));
		Element request = new Element("request").setAttribute("type", "get-users").setAttribute("id", "1");
		root.addContent(request.addContent(new Element("login-user-id").setText("1")));
		Element users = sendDocument("in-main-routing", root).getChild("response").getChild("rowset");
		// The first user row is expected to be admin.
		assertEquals("admin", users.getChild("row").getChildText("user-name"));
	}

	@Test
	public void createRsaKeyKeepsTheKeyPairAndAnswersThePublicKey() throws Exception
	{
		Element data = new Element("dummy").addContent(new Element("key-id").setText("gui1"));
		String publicKey = send("in-security-handler", "create-rsa-key", data).getChildText("public-key");
		assertTrue(publicKey, publicKey.length() > 100);
		// The private key file is looked for at a path relative to the working directory, named
		// after the key id "gui1".
		assertTrue(new java.io.File("products/i3fp/security/rsa/keys/gui1_private.rsa").isFile());
	}

	@Test
	public void upgradeCompleteFailsWithoutTheSuccessMarker() throws Exception
	{
		// Sent with empty data, the upgrade-complete request is expected to fail with error code
		// 17749.
		assertEquals("17749", send("in-upgrade-simple", "upgrade-complete", new Element("dummy")).getChild("error").getChildText("code"));
	}

	private static Element inform(String instanceId) throws Exception
	{
		Element data = new Element("dummy");
		// The instance, server, environment and destination fields are empty; only the instance id
		// among the free parameters changes between calls.
		String[][] fields = { { "product-code", "IN" }, { "installation-code", "FP" }, { "technology-code", "JE" }, { "instance-name", "" },
			{ "server-name", "" }, { "environment-name", "" }, { "dest-technology-code", "" }, { "proxy-id", "0" },
			{ "work-mode", "ENVIRONMENT_SETTINGS" }, { "suppress-error", "false" }, { "is-synchronized", "true" } };
		for (String[] field : fields)
			data.addContent(new Element(field[0]).setText(field[1]));
		data.addContent(new Element("free-parameters").addContent(new Element("instance-id").setText(instanceId)));
		return send(new Requestor("in-informer", "/main"), "in-informer", data);
	}

	@Test
	public void informerSendsTheRegisteredMessageToTheMain() throws Exception
	{
		// the destination (in-thin-inform-smartlink on the main) refuses an instance the proxy does not hold
		Element error = inform("999").getChild("error");
		assertEquals("17613", error.getChildText("code"));
		// The first error parameter is expected to name the destination service the message
		// reached.
		assertEquals("in-thin-inform-smartlink", error.getChild("parameters").getChild("parameter").getAttributeValue("value"));
	}

	@Test
	public void sdkPlugInRefusesAnExistingTechnologyName() throws Exception
	{
		Element parameters = new Element("parameters");
		parameters.addContent(new Element("parameter").setAttribute("name", "sdk-apptier-name").setAttribute("value", "J2EE"));
		parameters.addContent(new Element("parameter").setAttribute("name", "sdk-installation-package").setAttribute("value", "/tmp/none.zip"));
		// J2EE is an existing technology name, so the plug-in process is expected to stop with a
		// user-action carrying error 17502.
		Element answer = sendInSession("in-sdk", "sdk-plug-in-process", session("in-sdk").addContent(parameters));
		assertEquals("17502", answer.getChild("user-action").getChild("error").getChildText("code"));
	}

	@Test
	public void storageReportFromAProxyLooksUpTheProxysInstance() throws Exception
	{
		Element data = new Element("dummy").addContent(new Element("instance-id").setText("5"));
		String description = send(new Requestor("in-setup-simple", "/proxy/0"), "storage-report", data).getChild("error").getChildText("description");
		// Sent as proxy 0, instance 5 has no translation for that proxy, so the answer is an error
		// whose description says so.
		assertTrue(description, description.startsWith("translation for proxy (0) id proxy (5) not found"));
	}

	private static Element report(String serviceId, String type, Element data) throws Exception
	{
		// Sends through the "/proxy/0" path, so the storage and VM reports arrive as from proxy 0.
		return send(new Requestor(serviceId, "/proxy/0"), type, data);
	}

	@Test
	public void storageReportLinksTheReportedUnitsToTheInstanceAndUnlinksTheOthers() throws Exception
	{
		// Counts the live dependencies from instance 951 to instances of technology code ST.
		String dependents = "select count(*) from PS_INID_INSTANCE_DEPENDENCY join PS_INCE_INSTANCE on INCE_ID = INID_MINOR_INCE_ID where INID_MAJOR_INCE_ID = 951 and INID_DELETED = 'F' and INCE_INTE_CODE = 'ST'";
		assertEquals(null, storageReport("u1", "u2").getChild("error"));
		assertEquals("2", MainServerTestSupport.value(dependents));
		assertEquals(null, storageReport("u1").getChild("error"));
		// A report of u1 and u2 gives two live dependencies. The next report, with u1 alone,
		// leaves one, so a unit missing from a report is unlinked.
		assertEquals("1", MainServerTestSupport.value(dependents));
	}

	private static Element storageReport(String... units) throws Exception
	{
		Element data = new Element("dummy").addContent(new Element("instance-id").setText("951"));
		for (String unit : units)
			data.addContent(new Element("emc-unit").setText(unit));
		return report("in-setup-simple", "storage-report", data);
	}

	@Test
	public void vmReportAddsTheReportedServersAndUnmonitorsTheMissingOnes() throws Exception
	{
		// Counts the dependents of instance 955 that are monitored and not deleted.
		String monitored = "select count(*) from PS_INID_INSTANCE_DEPENDENCY join PS_INCE_INSTANCE on INCE_ID = INID_MINOR_INCE_ID where INID_MAJOR_INCE_ID = 955 and INCE_MONITORED = 'T' and INCE_DELETED = 'F'";
		assertEquals("true", vmReport("vm1", "vm2"));
		assertEquals("2", MainServerTestSupport.value(monitored));
		assertEquals("true", vmReport("vm1"));
		assertEquals("1", MainServerTestSupport.value(monitored));
		// Reporting the same single server again changes nothing, so the changed flag is "false".
		assertEquals("false", vmReport("vm1"));

		// a recorded server whose full name is not its name
		MainServerTestSupport.execute("INSERT INTO PS_INSM_SERVER_MACHINE VALUES(956,0,'vm3','vm3.corp.com','F','F',-1,'N/A','UNIX','Linux','x86_64',8,8,64,'6.18',0,0,0,'F','T','T','F','F',0,'F',NULL,'F',NULL," + TIME + "," + TIME + ",'F')");
		// vm3 already has a server row whose full name differs from its name. Reporting it must
		// still give exactly one more monitored dependent, for a count of 2.
		assertEquals("true", vmReport("vm1", "vm3"));
		assertEquals("2", MainServerTestSupport.value(monitored));
		assertEquals("true", vmReport("vm1"));
		assertEquals("1", MainServerTestSupport.value(monitored));
		assertEquals("false", vmReport("vm1"));
	}

	private static String vmReport(String... servers) throws Exception
	{
		Element list = new Element("servers");
		for (String server : servers)
			list.addContent(new Element("server").addContent(new Element("server-name").setText(server)).addContent(new Element("is-virtual-server").setText("true")));
		Element data = new Element("dummy").addContent(new Element("instance-id").setText("955")).addContent(list);
		// The answer is the text of vm-report-servers-list-changed: "true" or "false" as the tests
		// expect it.
		return report("in-virtualization-simple", "vm-report", data).getChildText("vm-report-servers-list-changed");
	}
}
