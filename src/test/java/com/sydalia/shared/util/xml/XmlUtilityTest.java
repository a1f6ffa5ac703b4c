/*
 * Checks XmlUtility's entity encoding and decoding, and XmlComparator's ordering of JDOM row
 * elements. The comparator is given a list of field elements, each with a sort-order attribute and
 * a name child that names the row child to compare.
 */
package com.sydalia.shared.util.xml;

import static org.junit.Assert.assertEquals;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.jdom.Element;
import org.junit.Test;

public class XmlUtilityTest
{
	@Test
	public void apostropheIsEscapedAndRestored()
	{
		// The apostrophe becomes &apos;, while the backquotes pass through unchanged.
		assertEquals("it&apos;s `x`", XmlUtility.xmlEncoder("it's `x`"));
		assertEquals("it's", XmlUtility.xmlDecoder("it&apos;s"));
	}

	@Test
	public void escapedAmpersandIsDecodedOnce()
	{
		// "&amp;lt;" must decode to "&lt;" and not to "<", so the decoder may not scan its own
		// output again.
		assertEquals("a &lt; b", XmlUtility.xmlDecoder("a &amp;lt; b"));
	}

	@Test
	public void comparatorUsesTheNextFieldOnATie()
	{
		List<Element> rows = new ArrayList<Element>(Arrays.asList(row("b", "2"), row("a", "9"), row("b", "1")));
		Collections.sort(rows, new XmlComparator(Arrays.asList(field("name"), field("id"))));
		StringBuilder order = new StringBuilder();
		for (Element row : rows)
			order.append(row.getChildText("name")).append(row.getChildText("id")).append(' ');
		// Name decides first, so "a9" leads despite its larger id. The two "b" rows tie on name,
		// so id breaks the tie: "1" before "2".
		assertEquals("a9 b1 b2 ", order.toString());
	}

	private static Element row(String name, String id)
	{
		Element row = new Element("row");
		row.addContent(new Element("name").setText(name));
		row.addContent(new Element("id").setText(id));
		return row;
	}

	/**
	 * A sort field as XmlComparator reads it: ascending order on the row child whose tag matches
	 * the name text.
	 */
	private static Element field(String name)
	{
		Element field = new Element("field");
		field.setAttribute("sort-order", "ascending");
		field.addContent(new Element("name").setText(name));
		return field;
	}
}
