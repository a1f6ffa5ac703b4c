/*
 * Builds the same element as XmlSyntaxRowset after cutting the key at the first occurrence of the
 * prefix.
 */
package com.sydalia.shared.util.xml.syntax;

import org.jdom.Element;

public class XmlSyntaxRowsetRemovePerfix
    extends XmlSyntaxRowset
{
    private String m_prefix;

    public XmlSyntaxRowsetRemovePerfix(String prefix)
    {
        m_prefix = prefix;
    }

    @Override
    public Element toXmlInternal(String key,
                                 String value)
    {
        int location = key.indexOf(m_prefix);

        if (location != -1)
        {
            // The prefix may sit anywhere in the key: with prefix "T_", the key "MY_T_ID" becomes
            // "ID", and a key without the prefix is kept whole.
            key = key.substring(location + m_prefix.length());
        }

        return (super.toXmlInternal(key, value));
    }
}
