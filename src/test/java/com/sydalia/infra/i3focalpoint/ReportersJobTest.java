package com.sydalia.infra.i3focalpoint;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.sydalia.shared.util.requests.Requestor;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;

import org.jdom.Element;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The reporters of the started main server, asked as the GUI asks them: the listener ports come
 * back as XML, the task pools as text.
 */
public class ReportersJobTest
{
	@BeforeClass
	public static void start() throws Exception
	{
		MainServerTestSupport.start();
	}

	@Test
	public void listenerPortsAnswerThePortOfThisServer() throws Exception
	{
		Requestor requestor = new Requestor("in-get-listener-ports", "localhost", MainServerTestSupport.PORT);
		requestor.addRequest("get-ports");
		Element reply = requestor.sendRequests();
		assertEquals(String.valueOf(MainServerTestSupport.PORT), reply.getChild("listener-ports").getChild("ports").getChild("IN").getChildText("port"));
	}

	@Test
	public void taskPoolsListTheListenerPool() throws Exception
	{
		Requestor requestor = new Requestor("in-list-taskpools", "localhost", MainServerTestSupport.PORT);
		requestor.addRequest("list");
		requestor.sendRequests();
		InputStream text = requestor.getResponseStream();
		assertTrue(new String(text.readAllBytes(), StandardCharsets.UTF_8).contains("Pool              : listener"));
	}
}
