/*
 * Builds an element named by the key with the value as its text, so ("id", "7") gives <id>7</id>.
 */
package com.sydalia.shared.util.xml.syntax;

import org.jdom.Element;

public class XmlSyntaxRowset
    extends XmlSyntax
{
    @Override
    public Element toXmlInternal(String key,
                                 String value)
    {
        return (new Element(key).setText(value));
    } // toXmlInternal
} // XmlSyntaxRowset
