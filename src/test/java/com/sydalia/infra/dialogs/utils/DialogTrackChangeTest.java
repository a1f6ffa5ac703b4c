/*
 * Tests how DialogTrackChange compares an old and a new rules list. Rules are keyed by their id
 * attribute, and the diff-list document it returns splits them into four sections. Small helpers
 * build id-and-pattern rules and print a section as its ids. The comparator test checks that ids
 * order as numbers and that rules without an id sort last.
 */
package com.sydalia.infra.dialogs.utils;

import static org.junit.Assert.assertEquals;

import java.util.List;

import org.jdom.Document;
import org.jdom.Element;
import org.junit.Test;

/**
 * The definition dialogs' save (DialogsMain.setDefinition) splits the old and new rules into
 * delete, new, update and unchanged with DialogTrackChange.
 */
public class DialogTrackChangeTest
{
	private static Element rule(String id, String value)
	{
		Element parameters = new Element("parameters");
		// Leaving the id out builds a rule that has not been saved yet.
		if (id != null)
		{
			parameters.setAttribute("id", id);
		}
		parameters.addContent(new Element("parameter").setAttribute("name", "pattern").setAttribute("value", value));
		return parameters;
	}

	private static Element list(Element... rules)
	{
		Element list = new Element("rules");
		for (Element rule : rules)
		{
			list.addContent(rule);
		}
		return list;
	}

	private static String ids(Element section)
	{
		StringBuilder ids = new StringBuilder();
		for (Object child : (List<?>) section.getChildren("parameters"))
		{
			String id = ((Element) child).getAttributeValue("id");
			// A rule without an id prints as "-", so ids of "7 -" would show one saved rule and
			// one unsaved.
			ids.append(id == null ? "-" : id).append(' ');
		}
		return ids.toString().trim();
	}

	@Test
	public void savedRulesSplitIntoDeleteNewUpdateUnchanged()
	{
		// Trace: id 2 is only in the old list, so it goes to delete. The id-less d* rule goes to
		// new. Id 10 changed from a* to x*, so it goes to update. Id 7 is the same c* on both
		// sides, so it is unchanged.
		Element oldRules = list(rule("10", "a*"), rule("2", "b*"), rule("7", "c*"));
		Element newRules = list(rule("7", "c*"), rule(null, "d*"), rule("10", "x*"));

		Document diff = new DialogTrackChange().calcDifference(oldRules, newRules);
		Element root = diff.getRootElement();

		assertEquals("diff-list", root.getName());
		assertEquals("2", ids(root.getChild("delete")));
		assertEquals("-", ids(root.getChild("new")));
		assertEquals("10", ids(root.getChild("update")));
		assertEquals("7", ids(root.getChild("unchanged")));
		// The update section carries the new value, x*, not the old one, a*.
		assertEquals("x*", root.getChild("update").getChild("parameters").getChild("parameter").getAttributeValue("value"));
	}

	@Test
	public void idsCompareAsNumbersAndUnsavedRulesComeLast()
	{
		DialogRulesComparator comparator = new DialogRulesComparator();
		// As text "10" would sort before "9". The expected -1 shows the ids are compared as
		// numbers.
		assertEquals(-1, Integer.signum(comparator.compare(rule("9", ""), rule("10", ""))));
		assertEquals(1, Integer.signum(comparator.compare(rule(null, ""), rule("10", ""))));
		// A null id and an empty id compare equal even though the patterns differ, so only the ids
		// are compared.
		assertEquals(0, comparator.compare(rule(null, "a"), rule("", "b")));
	}

	@Test
	public void emptyOldListMakesEveryRuleNew()
	{
		// With no old rules, each id-less new rule lands in new and nothing can land in delete.
		Document diff = new DialogTrackChange().calcDifference(list(), list(rule(null, "a"), rule(null, "b")));
		assertEquals(2, diff.getRootElement().getChild("new").getChildren().size());
		assertEquals(0, diff.getRootElement().getChild("delete").getChildren().size());
	}
}
