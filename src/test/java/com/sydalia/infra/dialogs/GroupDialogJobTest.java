/*
 * Tests the in-grouping dialog of a main server that is started once for the class. Each request
 * is built as a JDOM tree, sent through a fresh ClientRequestor, and the XML answer is checked
 * with XPath. save builds a setDefinition request and list builds a getDefinitionsList request.
 * request wraps both with a login user id. Both tests run against the one server, so they use
 * group names and items that do not overlap.
 */
package com.sydalia.infra.dialogs;

import static org.junit.Assert.assertEquals;

import com.sydalia.infra.i3focalpoint.MainServerTestSupport;
import com.sydalia.shared.communication.ClientData;
import com.sydalia.shared.communication.ClientRequestor;

import java.util.List;

import org.jdom.Document;
import org.jdom.Element;
import org.jdom.xpath.XPath;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The grouping dialog of the started main server (in-grouping), sent as the GUI sends it: a group
 * with two rules is saved and listed back, and an item another group holds is refused.
 */
public class GroupDialogJobTest
{
	/**
	 * Runs once, before any test, because every send goes to the support class's port and needs
	 * the server up.
	 */
	@BeforeClass
	public static void start() throws Exception
	{
		MainServerTestSupport.start();
	}

	@Test
	public void savesGroupAndListsItBack() throws Exception
	{
		// The answer echoes the saved definition, so both rules sent must come back under it. An
		// error code of 0 is what the test takes as success.
		Document saved = send(save("db-servers", "db01", "db0*"));
		assertEquals("0", saved.getRootElement().getChild("error").getChildText("code"));
		assertEquals(2, XPath.selectNodes(saved, "/dialogs-response/definition/rules/rule").size());

		Document list = send(list());
		Element group = (Element) XPath.selectSingleNode(list, "/dialogs-response/definitions/definition[@name='db-servers']");
		assertEquals("OR", group.getAttributeValue("source"));
		// The union pairs each rule with the value2 the test expects: 1 for db01 and 2 for db0*. A
		// count of 2 therefore needs both rules stored with those values.
		List<?> rules = XPath.selectNodes(group, "rules/rule[@value1='db0*' and @value2='2'] | rules/rule[@value1='db01' and @value2='1']");
		assertEquals(2, rules.size());
	}

	@Test
	public void refusesItemHeldByAnotherGroup() throws Exception
	{
		// The answer is ignored. This save only makes web-servers hold web02, so the next save,
		// which also lists web02, collides with it.
		send(save("web-servers", "web01", "web02"));
		Document refused = send(save("more-web-servers", "web02", "web03"));
		assertEquals("11135", refused.getRootElement().getChild("error").getChildText("code"));
		// The refused group must also be absent from the list, so a refusal stores nothing, not
		// even the definition without its rules.
		assertEquals(null, XPath.selectSingleNode(send(list()), "//definition[@name='more-web-servers']"));
	}

	private static Document send(Element request) throws Exception
	{
		// A new requestor per call, so no state is kept between requests.
		ClientRequestor requestor = new ClientRequestor("in-grouping", "localhost", MainServerTestSupport.PORT);
		return requestor.sendAndReceive(new ClientData(new Document(request))).getReturnedXml();
	}

	private static Element list()
	{
		Element queries = new Element("queries")
				.addContent(new Element("meta-data").addContent(new Element("method").setText("getDefinitionsList")))
				.addContent(new Element("predefined-request").addContent(new Element("parameters")));
		return request(queries);
	}

	private static Element save(String name, String rule1, String rule2)
	{
		// The definition's fields go as name/value parameter elements under parameters, and the
		// same layout is used for each rule.
		Element definition = new Element("parameters")
				.addContent(parameter("name", name)).addContent(parameter("proxy_alias", "main"))
				.addContent(parameter("source", "OR")).addContent(parameter("entity", "INST"));
		// The old sections are empty and the new sections hold the definition and two rules with
		// the distinct ids -1 and -2.
		Element queries = new Element("queries")
				.addContent(new Element("meta-data").addContent(new Element("method").setText("setDefinition")))
				.addContent(new Element("definition").addContent(new Element("old")).addContent(new Element("new").addContent(definition)))
				.addContent(new Element("rules").addContent(new Element("old")).addContent(new Element("new")
						.addContent(new Element("parameters").setAttribute("id", "-1").addContent(parameter("value1", rule1)))
						.addContent(new Element("parameters").setAttribute("id", "-2").addContent(parameter("value1", rule2)))));
		return request(queries);
	}

	private static Element request(Element queries)
	{
		return new Element("dialogs-request").addContent(new Element("login-user-id").setText("1")).addContent(queries);
	}

	private static Element parameter(String name, String value)
	{
		return new Element("parameter").setAttribute("name", name).setAttribute("value", value);
	}
}
