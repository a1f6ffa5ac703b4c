package com.sydalia.shared.util.xml;

import com.sydalia.shared.util.collection.EnhancedListFieldInterface;

import org.jdom.Element;

/**
 * Reads a field of a rowset row, <row><FIELD>value</FIELD>...</row>: the text of the child of
 * that name, or null when the row has none.
 */
public class XmlRowFieldGetter implements EnhancedListFieldInterface
{
    @Override
    public String getFieldValue(Object row, String fieldName)
    {
        return ((Element)row).getChildText(fieldName);
    }
}
