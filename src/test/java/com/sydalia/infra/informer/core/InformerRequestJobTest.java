package com.sydalia.infra.informer.core;

import static org.junit.Assert.assertEquals;

import com.sydalia.infra.i3focalpoint.MainServerTestSupport;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

import org.jdom.Element;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The request the informer sends to each destination agent, built in the JVM of the main server
 * started from the shipped install root. The rows a setup would write (two servers of the main's
 * proxy, an Oracle instance of the same name on each, an agent installation on the second) are put
 * into its database after the first start.
 */
public class InformerRequestJobTest
{
	@BeforeClass
	public static void start() throws Exception
	{
		MainServerTestSupport.start();
		String[] rows = {
			"PS_INSM_SERVER_MACHINE VALUES(7710,0,'informsrc','informsrc','T','T',22710,'/tmp/src','UNIX','Linux','x86_64',8,8,64,'6.18',0,0,0,'F','T','T','F','F',0,'F',NULL,'F',NULL",
			"PS_INSM_SERVER_MACHINE VALUES(7720,0,'informdst','informdst','T','T',22720,'/tmp/dst','UNIX','Linux','x86_64',8,8,64,'6.18',0,0,0,'F','T','T','F','F',0,'F',NULL,'F',NULL",
			"PS_INCE_INSTANCE VALUES(7711,'orclinf','OR',7710,NULL,'T',NULL,NULL,NULL,20,5,'','','','','T','F'",
			"PS_INCE_INSTANCE VALUES(7721,'orclinf','OR',7720,NULL,'T',NULL,NULL,NULL,20,5,'','','','','T','F'",
			"PS_INLL_INSTALLATION VALUES(7722,'INBA','IN',7720,NULL,NULL,'T','9.5.1',7722,NULL,'T'",
			"PS_INTI_TRANSLATED_ID VALUES(7711,711,0,'DbInstance'",
			"PS_INTI_TRANSLATED_ID VALUES(7721,721,0,'DbInstance'",
			"PS_INTI_TRANSLATED_ID VALUES(7722,722,0,'DbInstallation'" };
		MainServerTestSupport.insertRows(rows);
	}

	@Test
	public void theSourceInstanceIsTheOneOfTheSourceServer() throws Exception
	{
		// the source's instance, not the same-named one of the destination's server
		Element request = informRequest("informsrc");
		assertEquals("711", request.getChildText("source-instance-id"));
		assertEquals("722", request.getChildText("destination-installation-id"));

		// the informers of the main name no source server (InformerParameters without one): no instance, no failure
		assertEquals("", informRequest("").getChildText("source-instance-id"));
	}

	private static Element informRequest(String sourceServer) throws Exception
	{
		AgentProperties source = new AgentProperties(null, "IN", "FP", null, sourceServer, null, "orclinf", "OR", null, "", "", "0");
		AgentProperties destination = new AgentProperties("7722", "IN", "INBA", "7720", "informdst", null, null, null, null, null, null, "0");
		InformerAgentTask task = new InformerAgentTask(source, destination, "ENVIRONMENT_SETTINGS", new Element("free-parameters"),
				"in-thin-inform-smartlink", false, 60000, false);
		Method prepare = InformerAgentTask.class.getDeclaredMethod("prepareInformRequest");
		prepare.setAccessible(true);
		try
		{
			return (Element) prepare.invoke(task);
		}
		catch (InvocationTargetException e)
		{
			throw (Exception) e.getCause();
		}
	}
}
