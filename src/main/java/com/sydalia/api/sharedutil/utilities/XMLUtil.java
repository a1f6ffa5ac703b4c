package com.sydalia.api.sharedutil.utilities;

import org.jdom.Element;
import org.jdom.output.Format;
import org.jdom.output.XMLOutputter;

public class XMLUtil
{
	/**
	 * The element and its subtree as compact XML text, without the declaration. Whitespace-only
	 * text is dropped, so formatting differences give the same string.
	 */
	public static String XMLStructureToString(Element element)
	{
		Format format = Format.getCompactFormat();
		format.setOmitDeclaration(true);
		return new XMLOutputter(format).outputString(element);
	}
}
