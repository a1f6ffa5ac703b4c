/*
 * Reads and updates the text of elements below one root element, which are found by
 * slash-separated child paths. getElement walks the path, and the text, Integer, Long and update
 * methods all find their target through it.
 */
package com.sydalia.shared.util.xml;

import com.sydalia.shared.util.string.EnhancedString;

import java.util.StringTokenizer;

import org.jdom.Element;

public class XmlFlat
{
    Element m_element;

    public XmlFlat(Element element)
    {
        m_element = element;
    }

    public String getElementText(String flatPath)
    {
        Element element = getElement(flatPath);

        if (element == null)
        {
            return (null);
        }

        return (element.getText());
    }

    public Integer getElementTextAsInteger(String flatPath)
    {
        String text = getElementText(flatPath);

        if (text == null)
        {
            return ((Integer) null);
        }

        // The text is parsed exactly as it is, so surrounding whitespace or a non-number throws
        // NumberFormatException instead of returning null.
        return (new Integer(text));
    }

    public Long getElementTextAsLong(String flatPath)
    {
        String text = getElementText(flatPath);

        if (text == null)
        {
            return ((Long) null);
        }

        return (new Long(text));
    }

    public Element getElement(String flatPath)
    {
        Element location = m_element;

        EnhancedString enhancedPath = new EnhancedString(flatPath);

        flatPath = enhancedPath.replaceAll("\\", "/");

        // StringTokenizer skips empty tokens, so "/a//b/" walks a then b, and a path with no names
        // returns the root element itself.
        StringTokenizer tokenizer = new StringTokenizer(flatPath, "/");

        //go over elements
        while (tokenizer.hasMoreTokens())
        {
            String name = tokenizer.nextToken();
            // getChild takes the first direct child with that name in no namespace, so only the
            // first match is followed at each step.
            location = location.getChild(name);

            if (location == null)
            {
                return (null);
            }
        } // while

        //ok
        return (location);
    }

    public void updateElementText(String flatPath,
                                  String text)
    {
        Element location = getElement(flatPath);
        // The path must already exist, because no elements are created along it.
        location.setText(text);
    }
} // XmlFlat
