/*
 * Sends in-infra requests built the way the GUI builds them (a root holding request elements, each
 * with one service element) to the shared main server through ClientRequestor. The printed reply
 * is then searched for the expected text. One more test calls LoginMap directly in this JVM to
 * check that repeated logins each get the cached reports whole.
 */
package com.sydalia.infra.infraRequest;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.sydalia.infra.i3focalpoint.MainServerTestSupport;
import com.sydalia.shared.communication.ClientData;
import com.sydalia.shared.communication.ClientRequestor;
import com.sydalia.shared.util.xml.XmlPrinter;

import org.jdom.Document;
import org.jdom.Element;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The GUI's in-infra requests (root > request > service element), served by the main server
 * started in this JVM from the shipped install root.
 */
public class InfraRequestJobTest
{
	@BeforeClass
	public static void start() throws Exception
	{
		MainServerTestSupport.start();
	}

	@Test
	public void aRequestWithoutServiceIsAnsweredWithItsError() throws Exception
	{
		// The request element has no service child, so the error text asked for below comes back
		// in the answer.
		Element root = new Element("root").setAttribute("name", "utils");
		root.addContent(new Element("request").setAttribute("id", "1").setAttribute("desc", "util request"));
		Document answer = new ClientRequestor("in-infra").sendAndReceive(new ClientData(new Document(root))).getReturnedXml();
		String text = new XmlPrinter(answer.getRootElement()).toString();
		assertTrue(text, text.contains("the request doesn't contain service"));
	}

	@Test
	public void eachRequestOfABatchKeepsItsResponse() throws Exception
	{
		Element root = new Element("root").setAttribute("name", "GUI");
		root.addContent(new Element("user").setAttribute("id", "1"));
		// Two requests in one root carry the same sitemap command, and each must come back under
		// its own id.
		for (String id : new String[] { "1", "2" })
			root.addContent(new Element("request").setAttribute("id", id).addContent(new Element("sitemap").setAttribute("command", "getAllEnvList")));
		Document answer = new ClientRequestor("in-infra").sendAndReceive(new ClientData(new Document(root))).getReturnedXml();
		String text = new XmlPrinter(answer.getRootElement()).toString();
		assertTrue(text, text.contains("<response id=\"1\">") && text.contains("<response id=\"2\">"));
	}

	@Test
	public void eachLoginGetsItsOwnCopyOfTheCachedReports() throws Exception
	{
		// Clearing the cache first makes the first call build the reports.
		LoginMap.clearCache();
		Element first = LoginMap.getInstance().getLoginMap(new Element("login"));
		int reports = first.getChildren().size();
		assertTrue(new XmlPrinter(first).toString(), "login".equals(first.getName()) && reports > 0);
		Element second = LoginMap.getInstance().getLoginMap(new Element("login"));
		assertEquals(reports, second.getChildren().size());
		// The first login is checked again after the second call, so the second call must have
		// left the first login's children alone.
		assertEquals(reports, first.getChildren().size());
	}
}
