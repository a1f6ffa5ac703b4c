/*
 * Starts the main server once, then sends dialogs requests to it the way the GUI does. send wraps
 * a body in a dialogs-request with a login user id and returns the reply. list, delete and save
 * build the queries bodies for getDefinitionsList, deleteDefinition and setDefinition, and
 * parameters builds their parameter lists. The tests read the error code and query the replies
 * with XPath, and each uses its own definition name because they share one server.
 */
package com.sydalia.infra.dialogs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import com.sydalia.infra.db.DbSlaDefinition;
import com.sydalia.infra.i3focalpoint.MainServerTestSupport;
import com.sydalia.shared.communication.ClientData;
import com.sydalia.shared.communication.ClientRequestor;
import com.sydalia.shared.util.encryption.I3Encrypt;
import com.sydalia.shared.util.roles.core.users.User;
import com.sydalia.shared.util.roles.core.users.UserRoles;

import org.jdom.Document;
import org.jdom.Element;
import org.jdom.xpath.XPath;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The SLA, locations and identifiers dialogs of the started main server, sent as the GUI sends
 * them: their screens from the shipped dialog files, an SLA and a location saved with two rules
 * and listed back, an overlapping range refused, the identifiers of an entity.
 */
public class DialogsJobTest
{
	@BeforeClass
	public static void start() throws Exception
	{
		MainServerTestSupport.start();
	}

	@Test
	public void slaScreenHasTheShippedTabs() throws Exception
	{
		// The init body asks for the screens of the service, and the SLA screen must carry the 3
		// tabs of the shipped dialog file.
		Document screen = send("in-performance-sla", new Element("init"));
		assertEquals("0", screen.getRootElement().getChild("error").getChildText("code"));
		assertEquals(3, XPath.selectNodes(screen, "/dialogs-response/SCREEN[@name='SLA']/TAB").size());
	}

	@Test
	public void savesSlaAndListsItBack() throws Exception
	{
		// With a null id the definition has no id attribute, and the rules are sent as new rules
		// with ids -1 and -2.
		Element definition = parameters(null, "name", "orders-db", "proxy_alias", "main", "technology", "OR", "entity", "INST",
				"sla_type", "S", "activity_type", "1", "red", "2000", "yellow", "1000");
		Document saved = send("in-performance-sla", save(definition, parameters("-1", "value1", "ordb01"), parameters("-2", "value1", "ordb1*")));
		assertEquals("0", saved.getRootElement().getChild("error").getChildText("code"));

		Element sla = (Element) XPath.selectSingleNode(send("in-performance-sla", list()), "//definition[@name='orders-db']");
		assertEquals("2000", sla.getAttributeValue("red"));
		// Both rules must come back, the first with value2 1 and the second with value2 2.
		assertEquals(2, XPath.selectNodes(sla, "rules/rule[@value1='ordb01' and @value2='1'] | rules/rule[@value1='ordb1*' and @value2='2']").size());
	}

	@Test
	public void slaLoadedByNameHoldsItsThresholds() throws Exception
	{
		Element definition = parameters(null, "name", "billing-db", "proxy_alias", "main", "technology", "OR", "entity", "INST",
				"sla_type", "S", "activity_type", "1", "red", "3000", "yellow", "1500");
		send("in-performance-sla", save(definition, parameters("-1", "value1", "bldb01")));

		// Reads the saved thresholds back through DbSlaDefinition rather than through the dialog.
		assertEquals(Integer.valueOf(3000), DbSlaDefinition.loadByName("billing-db", true).getRed());
	}

	@Test
	public void deletesSlaOnlyForAnAdministratorOfItsTechnology() throws Exception
	{
		send("in-performance-sla", save(parameters(null, "name", "hr-db", "proxy_alias", "main", "technology", "OR", "entity", "INST",
				"sla_type", "S", "activity_type", "1", "red", "2000", "yellow", "1000"), parameters("-1", "value1", "hrdb01")));
		String id = String.valueOf(DbSlaDefinition.loadByName("hr-db", true).getId());
		// The viewer has an empty UserRoles and is stored with add, and its key is then sent as
		// the login user id.
		User viewer = new User("dialogs-viewer", new I3Encrypt().encrypt("viewer"), new UserRoles());
		viewer.add();

		// The viewer's delete must return a non-zero code and leave the SLA undeleted; the same
		// delete as user "1" then succeeds.
		Document refused = send("in-performance-sla", delete(id), viewer.getKey());
		assertNotEquals("0", refused.getRootElement().getChild("error").getChildText("code"));
		assertFalse(DbSlaDefinition.loadByName("hr-db", true).getDeleted());
		Document deleted = send("in-performance-sla", delete(id));
		assertEquals("0", deleted.getRootElement().getChild("error").getChildText("code"));
	}

	@Test
	public void savesLocationAndRefusesOverlappingRange() throws Exception
	{
		Document saved = send("in-locations", save(parameters(null, "name", "head-office", "proxy_alias", "main"),
				parameters("-1", "value1", "10.1.0.0", "value2", "10.1.255.255"), parameters("-2", "value1", "10.2.0.0", "value2", "10.2.0.255")));
		assertEquals("0", saved.getRootElement().getChild("error").getChildText("code"));
		assertNotNull(XPath.selectSingleNode(saved, "//rule[@value1='10.1.0.0' and @value3='167837696' and @value4='167903231']"));

		Document refused = send("in-locations", save(parameters(null, "name", "branch", "proxy_alias", "main"),
				parameters("-1", "value1", "10.1.7.0", "value2", "10.1.7.255")));
		assertEquals("11133", refused.getRootElement().getChild("error").getChildText("code"));
		Document locations = send("in-locations", list());
		assertEquals(2, XPath.selectNodes(locations, "//definition[@name='head-office']/rules/rule").size());
		assertNull(XPath.selectSingleNode(locations, "//definition[@name='branch']"));
	}

	@Test
	public void identifiersOfEntityAnswerFromTheNode() throws Exception
	{
		Element metaData = new Element("meta-data").addContent(new Element("source").setText("OR"))
				.addContent(new Element("entity").setText("INST")).addContent(new Element("filter").setText("ordb"))
				.addContent(new Element("proxy_alias").setText("localhost"));
		// Asks for the identifiers of entity INST of source OR that match "ordb", through the
		// proxy alias localhost.
		Document identifiers = send("in-identifiers", new Element("query").addContent(metaData));
		// The error code is read from the rowset IN-identifiers-list, not from the root of the
		// reply.
		assertEquals("0", ((Element) XPath.selectSingleNode(identifiers, "//rowset[@id='IN-identifiers-list']")).getChild("error").getChildText("code"));
	}

	private static Document send(String service, Element content) throws Exception
	{
		// User id "1" is the default login for every request that does not pass its own.
		return send(service, content, "1");
	}

	private static Document send(String service, Element content, String userId) throws Exception
	{
		Element request = new Element("dialogs-request").addContent(new Element("login-user-id").setText(userId)).addContent(content);
		// Each call opens its own ClientRequestor to the main server port on localhost.
		ClientRequestor requestor = new ClientRequestor(service, "localhost", MainServerTestSupport.PORT);
		return requestor.sendAndReceive(new ClientData(new Document(request))).getReturnedXml();
	}

	private static Element list()
	{
		return new Element("queries")
				.addContent(new Element("meta-data").addContent(new Element("method").setText("getDefinitionsList")))
				.addContent(new Element("predefined-request").addContent(new Element("parameters")));
	}

	private static Element delete(String id)
	{
		return new Element("queries")
				.addContent(new Element("meta-data").addContent(new Element("method").setText("deleteDefinition")))
				.addContent(new Element("predefined-request").addContent(parameters(null, "id", id)));
	}

	/**
	 * Builds a save with empty old parts, so the definition and all the given rules go in as new.
	 */
	private static Element save(Element definition, Element... rules)
	{
		Element newRules = new Element("new");
		for (Element rule : rules)
			newRules.addContent(rule);
		return new Element("queries")
				.addContent(new Element("meta-data").addContent(new Element("method").setText("setDefinition")))
				.addContent(new Element("definition").addContent(new Element("old")).addContent(new Element("new").addContent(definition)))
				.addContent(new Element("rules").addContent(new Element("old")).addContent(newRules));
	}

	/**
	 * Adds the id attribute only when id is not null. Names and values alternate, so an odd count
	 * runs past the end of the array.
	 */
	private static Element parameters(String id, String... namesAndValues)
	{
		Element parameters = new Element("parameters");
		if (id != null)
			parameters.setAttribute("id", id);
		for (int i = 0; i < namesAndValues.length; i += 2)
			parameters.addContent(new Element("parameter").setAttribute("name", namesAndValues[i]).setAttribute("value", namesAndValues[i + 1]));
		return parameters;
	}
}
