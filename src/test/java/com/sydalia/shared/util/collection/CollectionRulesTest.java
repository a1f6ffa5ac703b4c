/*
 * Checks two collection helpers: ListElementCompare ordering rows by a comma-separated list of
 * columns, and Code.getRowset putting a code's text into a JDOM rowset unchanged.
 */
package com.sydalia.shared.util.collection;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.sydalia.shared.util.ui.UiLanguage;

import java.util.Map;

import org.jdom.Element;
import org.junit.Test;

public class CollectionRulesTest
{
	@Test
	public void sortsByEachColumnInTurn()
	{
		// Reads a column from a Map by name; a column missing from the map would make toString
		// throw NullPointerException.
		EnhancedListFieldInterface getter = new EnhancedListFieldInterface()
		{
			public String getFieldValue(Object object, String fieldName)
			{
				return ((Map<?, ?>) object).get(fieldName).toString();
			}
		};
		// Rows compare on LAST first and fall back to FIRST only on a tie.
		ListElementCompare<Map<String, String>> compare =
				new ListElementCompare<Map<String, String>>(getter, "LAST,FIRST", true, false);
		// "a" sorts before "ab" whatever the second column holds
		assertTrue(compare.compare(Map.of("LAST", "a", "FIRST", "z"), Map.of("LAST", "ab", "FIRST", "a")) < 0);
	}

	@Test
	public void rowsetKeepsMarkupCharactersOfACode() throws Exception
	{
		Code code = new Code("R&D<1>");
		Element rowset = Code.getRowset(UiLanguage.DEFAULT, code, code);
		// The ampersand and angle brackets must come back as plain text, not escaped or turned
		// into elements.
		assertEquals("R&D<1>", rowset.getChild("row").getChildText("CODE"));
	}
}
