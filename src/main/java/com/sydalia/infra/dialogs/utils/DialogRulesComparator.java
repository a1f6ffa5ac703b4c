package com.sydalia.infra.dialogs.utils;

import java.util.Comparator;

import org.jdom.Element;

/**
 * Orders dialog items (definition or rule "parameters" elements) by their "id" attribute, so that
 * an old and a new item with the same id are paired. Numeric ids compare as numbers. Items without
 * an id (not saved yet) come after all others; old items always have one.
 */
public class DialogRulesComparator implements Comparator<Element> {

	public static final String ID = "id";

	@Override
	public int compare(Element e1, Element e2) {
		return compareIds(e1.getAttributeValue(ID), e2.getAttributeValue(ID));
	}

	static int compareIds(String id1, String id2) {
		boolean empty1 = (id1 == null) || (id1.trim().length() == 0);
		boolean empty2 = (id2 == null) || (id2.trim().length() == 0);
		if (empty1 || empty2) {
			if (empty1 && empty2) {
				return 0;
			}
			return empty1 ? 1 : -1;
		}
		try {
			return Long.compare(Long.parseLong(id1.trim()), Long.parseLong(id2.trim()));
		} catch (NumberFormatException e) {
			return id1.trim().compareTo(id2.trim());
		}
	}
}
