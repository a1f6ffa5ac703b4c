/*
 * Turns a key and a value into a JDOM element, and subclasses choose its shape. toXml swaps a null
 * key for "null" and a null value for "" before delegating, so toXmlInternal sees no null through
 * it.
 */
package com.sydalia.shared.util.xml.syntax;

import org.jdom.Element;

public abstract class XmlSyntax
{
    public static final XmlSyntaxRowset ROWSET = new XmlSyntaxRowset();
    public static final XmlSyntaxParameters PARAMETERS = new XmlSyntaxParameters();

    protected abstract Element toXmlInternal(String key,
                                             String value);

    public Element toXml(String key,
                         String value)
    {
        if (key == null)
        {
            key = "null";
        } // if

        if (value == null)
        {
            value = "";
        } // if

        return (toXmlInternal(key, value));
    } // toXml
} // XmlSyntax
