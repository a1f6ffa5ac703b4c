package com.sydalia.infra.infraRequest;

import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import org.jdom.Element;
import org.junit.Test;

/**
 * A service element gets the holder named as it; any other service falls back (ClassNotFoundException).
 */
public class RequestFactoryTest
{
	@Test
	public void serviceElementPicksItsHolder() throws Exception
	{
		Element service = new Element("Servers").setAttribute("command", "getList");
		AbsRequestHolder holder = new RequestFactory().build(service, null);
		assertTrue(holder instanceof Servers);
		assertSame(service, holder.m_request);

		for (String name : new String[] { "NoSuchService", "RowsetConvertorParameters" })
		{
			try
			{
				new RequestFactory().build(new Element(name), null);
				fail(name + " has no request holder");
			}
			catch (ClassNotFoundException e)
			{
				// the caller falls back to the old request handler
			}
		}
	}
}
