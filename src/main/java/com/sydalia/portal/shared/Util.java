package com.sydalia.portal.shared;

import org.jdom.Element;
import org.jdom.output.Format;
import org.jdom.output.XMLOutputter;

public class Util
{
	/**
	 * @return the element and its content as one line of XML text, or "null" for no element
	 */
	public static String getStringFromElement(Element element)
	{
		if (element == null)
			return "null";
		return new XMLOutputter(Format.getCompactFormat()).outputString(element);
	}
}
