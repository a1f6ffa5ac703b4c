/*
 * Uses the shared JaxbContext singleton in both directions. An entity is marshalled to a byte
 * stream and unmarshalled from those same bytes. A literal error document and a document with an
 * unknown root are also unmarshalled, and the unknown root must raise a PssInternalException.
 */
package com.sydalia.infra.message;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.sydalia.infra.message.entities.JaxbError;
import com.sydalia.infra.message.entities.JaxbInstance;
import com.sydalia.shared.exception.PssInternalException;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;

import org.junit.Test;

/**
 * The message binding: an entity is marshalled and read back through JaxbContext, a proxy's error
 * reply is read as JaxbError, and a document that is no message is refused.
 */
public class JaxbContextTest
{
	@Test
	public void instanceMessageRoundTrip() throws Exception
	{
		JaxbInstance instance = new JaxbInstance();
		instance.setINSTANCEID(12);
		instance.setINSTANCENAME("orcl");
		instance.setTECHNOLOGYCODE("OR");
		// The '<' has to be escaped when written and restored when read, so an unchanged value
		// after the round trip shows that text content is encoded rather than copied raw.
		instance.setINSTANCEFREETEXT1("a < b");

		ByteArrayOutputStream out = new ByteArrayOutputStream();
		JaxbContext.getInstance().marshal(instance, out);
		// The element is written as INSTANCE_NAME with an underscore, unlike the setter name, so
		// this checks the XML name the property is bound to.
		assertTrue(out.toString("UTF-8").contains("<INSTANCE_NAME>orcl</INSTANCE_NAME>"));

		JaxbInstance read = (JaxbInstance) JaxbContext.getInstance().unmarshal(new ByteArrayInputStream(out.toByteArray()));
		assertEquals(12, read.getINSTANCEID());
		assertEquals("orcl", read.getINSTANCENAME());
		assertEquals("OR", read.getTECHNOLOGYCODE());
		assertEquals("a < b", read.getINSTANCEFREETEXT1());
	}

	@Test
	public void errorReplyAndForeignDocument() throws Exception
	{
		String reply = "<jaxbError><description>proxy down</description></jaxbError>";
		JaxbError error = (JaxbError) JaxbContext.getInstance().unmarshal(new ByteArrayInputStream(reply.getBytes("UTF-8")));
		assertEquals("proxy down", error.getDescription());

		try
		{
			// Only the exception matters here, so the catch block is empty; returning normally
			// fails the test.
			JaxbContext.getInstance().unmarshal(new ByteArrayInputStream("<rowset/>".getBytes("UTF-8")));
			fail("a document that is no message must be refused");
		}
		catch (PssInternalException expected)
		{
		}
	}
}
