package com.sydalia.infra.setup;

import static org.junit.Assert.assertEquals;

import com.sydalia.infra.i3focalpoint.MainServerTestSupport;
import com.sydalia.shared.util.requests.Requestor;

import java.util.Set;
import java.util.TreeSet;

import org.jdom.Element;
import org.jdom.xpath.XPath;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The GUI's setup wizard on the main server started in-process from the shipped install root: the
 * technologies it offers for an installation. The rows a setup would write (Oracle instance 2951
 * on server 2940) are put into its database after the start; no node has the warehouse.
 */
public class SetupWizardJobTest
{
	private static final String TIME = "'2026-12-17 00:00:00.000000'";

	@BeforeClass
	public static void start() throws Exception
	{
		MainServerTestSupport.start();
		String[] rows = {
			"PS_INSM_SERVER_MACHINE VALUES(2940,0,'agent36','agent36','T','T',22040,'/tmp/a36','UNIX','Linux','x86_64',8,8,64,'6.18',0,0,0,'F','T','T','F','F',0,'F',NULL,'F',NULL," + TIME + "," + TIME + ",'F')",
			"PS_INCE_INSTANCE VALUES(2951,'orcl9','OR',2940,NULL,'T',NULL,NULL,NULL,20,5,'','','','','T','F'," + TIME + "," + TIME + ",'F')",
			"PS_INTI_TRANSLATED_ID VALUES(2951,2951,0,'DbInstance'," + TIME + "," + TIME + ",'F')" };
		for (String row : rows)
			MainServerTestSupport.execute("INSERT INTO " + row);
	}

	@Test
	public void withoutTheWarehouseOnlyTheTechnologiesOfAnOracleInstanceAreOffered() throws Exception
	{
		String session = send("__session_start", new Element("dummy")).getChildText("session-id");
		Element poll = new Element("dummy").addContent(new Element("session-id").setText(session));
		Element answer = send("setup-get-technolgies", ((Element) poll.clone()).addContent(new Element("is-cluster").setText("false")));
		for (int i = 0; i < 50 && answer.getChild("progress") != null && answer.getChild("user-action") == null; i++)
			answer = send("__progress", (Element) poll.clone());

		Set<String> offered = new TreeSet<String>();
		for (Object code : XPath.selectNodes(answer, "technology-code/detected/rowset/row/technology-code"))
			offered.add(((Element) code).getText());
		// Siebel and Oracle Applications need only an Oracle instance; every other technology needs
		// a node with the warehouse
		assertEquals("[OA, SB]", offered.toString());
	}

	private static Element send(String type, Element data) throws Exception
	{
		Requestor requestor = new Requestor("in-setup-progress", "/main");
		return MainServerTestSupport.sendAsGui(requestor, type, data);
	}
}
