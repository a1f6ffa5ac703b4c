/*
 * Sends agent requests to a main server that MainServerTestSupport starts once for the class, and
 * reads the XML replies with JDOM. The first test takes the agent key from the agents list and
 * feeds it to the details request. The second test expects an unknown key to come back as an error
 * element.
 */
package com.sydalia.infra.agents;

import static org.junit.Assert.assertEquals;

import com.sydalia.infra.i3focalpoint.MainServerTestSupport;
import com.sydalia.shared.util.requests.Requestor;

import org.jdom.Element;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The GUI's agents requests, sent as the GUI sends them to the main server
 * started in-process from the shipped install root.
 */
public class GuiAgentsRequestsTest
{
	@BeforeClass
	public static void start() throws Exception
	{
		MainServerTestSupport.start();
	}

	private static Element send(String serviceId, String type, Element data) throws Exception
	{
		// A new Requestor per call, aimed at the service id on localhost at the support class's
		// port.
		return MainServerTestSupport.sendAsGui(new Requestor(serviceId, "localhost", MainServerTestSupport.PORT), type, data);
	}

	@Test
	public void agentsDialogListsTheMainServerAgentAndShowsItsDetails() throws Exception
	{
		Element agents = send("in-agents-streaming", "get-agents", new Element("dummy"));
		Element row = agents.getChild("rowset").getChild("row");
		assertEquals("FP", row.getChildText("INSTALLATION_CODE"));
		assertEquals("localhost", row.getChildText("PROXY_ALIAS"));

		// The key comes from the listing, so the details request asks for an agent known to exist.
		Element key = new Element("AGENT_KEY").setText(row.getChildText("AGENT_KEY"));
		Element details = send("in-agents-simple", "get-agent-details", new Element("dummy").addContent(key));
		assertEquals("IN", details.getChild("rowset").getChild("row").getChildText("PRODUCT_CODE"));
	}

	@Test
	public void anUnknownAgentKeyIsReportedAsNotFound() throws Exception
	{
		Element key = new Element("AGENT_KEY").setText("999");
		Element details = send("in-agents-simple", "get-agent-details", new Element("dummy").addContent(key));
		// The reply for an unknown key carries an error element in place of a rowset.
		assertEquals("11524", details.getChild("error").getChildText("code"));
	}
}
