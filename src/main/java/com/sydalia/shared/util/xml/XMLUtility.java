package com.sydalia.shared.util.xml;

import org.jdom.Element;

/**
 * The upper-case name of XmlUtility, which holds all its members. Only the two "mandatory with
 * default" readers are named here, for XmlUtility's getChildTextAs...WithDefault.
 */
public class XMLUtility extends XmlUtility
{
    public static int getChildTextMandatoryAsIntWithDefault(Element element, String childName, int defaultValue)
    {
        return getChildTextAsIntWithDefault(element, childName, defaultValue);
    }

    public static long getChildTextMandatoryAsLongWithDefault(Element element, String childName, long defaultValue)
    {
        return getChildTextAsLongWithDefault(element, childName, defaultValue);
    }
}
