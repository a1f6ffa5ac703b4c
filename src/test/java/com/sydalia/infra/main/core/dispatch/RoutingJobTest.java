/*
 * Starts the in-JVM main server once for the whole class. It then sends an empty request to each
 * routing service and requires that the reply text holds an error element.
 */
package com.sydalia.infra.main.core.dispatch;

import static org.junit.Assert.assertTrue;

import com.sydalia.infra.i3focalpoint.MainServerTestSupport;
import com.sydalia.shared.communication.ClientData;
import com.sydalia.shared.communication.ClientRequestor;
import com.sydalia.shared.util.xml.XmlPrinter;

import java.io.ByteArrayInputStream;

import org.jdom.Document;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The web tier's routing services (in-main-routing, in-proxy-routing), served by the main server
 * started in this JVM from the shipped install root.
 */
public class RoutingJobTest
{
	@BeforeClass
	public static void start() throws Exception
	{
		MainServerTestSupport.start();
	}

	@Test
	public void aRequestWithoutDocumentIsAnsweredWithAnError() throws Exception
	{
		// Both handlers get the same empty request, and the failure message begins with the
		// service id, so it shows which one answered without an error.
		for (String service : new String[] { MainRoutingHandler.SERVICE_ID, ProxyRoutingHandler.SERVICE_ID })
		{
			ClientData answer = new ClientRequestor(service).sendAndReceive(new ClientData(new ByteArrayInputStream(new byte[0])));
			Document reply = answer.getReturnedXml();
			// A missing reply document becomes the text "no reply document". That text has no
			// "<error", so the assertion fails with a readable message instead of a
			// NullPointerException.
			String text = reply == null ? "no reply document" : new XmlPrinter(reply.getRootElement()).toString();
			assertTrue(service + ": " + text, text.contains("<error"));
		}
	}
}
