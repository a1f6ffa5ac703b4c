/*
 * Sends values through ClassFactoryHelper's XML encoding and a real text serialisation, then
 * decodes them, checking that spaces in a string and in a char array survive parsing.
 */
package com.sydalia.shared.ObjectCom;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.io.StringReader;

import org.jdom.Document;
import org.jdom.Element;
import org.jdom.input.SAXBuilder;
import org.jdom.output.XMLOutputter;
import org.junit.Test;

/**
 * Objects encoded to XML, sent as text and decoded, as ComMsgClient and ComMsgServer do.
 */
public class ClassFactoryHelperTest
{
	private static Object roundTrip(Object value) throws Exception
	{
		// The element is wrapped in a Document so XMLOutputter writes a whole XML document, which
		// SAXBuilder parses back before decode sees the root element.
		String text = new XMLOutputter().outputString(new Document(ClassFactoryHelper.encode(value)));
		Element root = new SAXBuilder().build(new StringReader(text)).getRootElement();
		return ClassFactoryHelper.decode(root);
	}

	@Test
	public void stringKeepsItsSpaces() throws Exception
	{
		assertEquals("  two words ", roundTrip("  two words "));
	}

	@Test
	public void charArrayKeepsASpace() throws Exception
	{
		// The cast requires decode to give back a char array and not a String.
		assertArrayEquals(new char[] {'a', ' '}, (char[]) roundTrip(new char[] {'a', ' '}));
	}
}
