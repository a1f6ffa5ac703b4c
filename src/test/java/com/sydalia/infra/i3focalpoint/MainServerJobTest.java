/*
 * Tests a main server started once for the class by sending two requests to its listener port. One
 * is a registry get for the server's own port, and the other is a predefined query sent to
 * pw-data-retrieve. A registry answer and a query answer through the one port show the listener
 * handles both kinds.
 */
package com.sydalia.infra.i3focalpoint;

import static org.junit.Assert.assertEquals;

import com.sydalia.shared.registry.RegistryRequestBuilder;
import com.sydalia.shared.retriever.QueriesBuilder;

import java.util.Hashtable;

import org.jdom.Document;
import org.jdom.Element;
import org.jdom.xpath.XPath;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The main server started from the shipped install root answers, over its listener port, a
 * registry request and a query sent to pw-data-retrieve.
 */
public class MainServerJobTest
{
	@BeforeClass
	public static void start() throws Exception
	{
		MainServerTestSupport.start();
	}

	@Test
	public void answersRegistryAndQueryThroughItsListener() throws Exception
	{
		RegistryRequestBuilder registry = new RegistryRequestBuilder();
		// Request id 1 is how getResponse picks this get's answer out of the reply.
		registry.addGet(1, "/registry/products/infrastructure/main/details/port");
		Element get = registry.sendRequestToServer("localhost", MainServerTestSupport.PORT).getResponse(1);
		// The registry holds the port the server listens on, so it must equal the port the request
		// was sent to.
		assertEquals(String.valueOf(MainServerTestSupport.PORT), get.getChildText("port"));

		QueriesBuilder queries = new QueriesBuilder("main", false);
		Hashtable<String, String> parameters = new Hashtable<String, String>();
		parameters.put("ID", "IN");
		// Query id 1 runs GetById in in_db_product.xml with ID=IN. Its answer is the rowset with
		// id 1.
		queries.addPreDefinedRequest("1", "GetById", "in_db_product.xml", null, parameters, null);
		Document answer = queries.sendRequestToServer("localhost", MainServerTestSupport.PORT);
		Element row = (Element) XPath.selectSingleNode(answer, "/rowsets/rowset[@id='1']/row");
		assertEquals("i3fp", row.getChildText("PRODUCT_FOLDER"));
	}
}
