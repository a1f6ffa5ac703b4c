package com.sydalia.shared.util.xml;

import com.sydalia.shared.util.collection.Code;

import java.io.PrintStream;
import java.util.Hashtable;
import java.util.Iterator;

/**
 * This class writes xml to a specified stream.
 * This class allows writting xml without the need of building a xml model.
 */
public class XmlStreamWriter
{
    /**
     * printXmlTagStart
     *
     * @param stream
     * @param key
     * @param keysAndValuePairs
     */
    public static void printXmlTagStart(PrintStream stream,
                                        String key,
                                        Hashtable<String, String> keysAndValuePairs)
    {
        // Writes only the opening tag. The caller must write the matching printXmlTagEnd to keep
        // nesting balanced.
        String xml = getXmlTagStart(key, keysAndValuePairs);
        stream.print(xml);
    }

    /**
     * printXmlTagEnd
     *
     * @param stream
     * @param key
     */
    public static void printXmlTagEnd(PrintStream stream,
                                      String key)
    {
        String xml = getXmlTagEnd(key);
        stream.print(xml);
    }

    /**
     * printXmlElement
     *
     * @param stream
     * @param key
     * @param value
     * @param keysAndValuePairs
     */
    public static void printXmlElement(PrintStream stream,
                                       String key,
                                       String value,
                                       Hashtable<String, String> keysAndValuePairs)
    {
        // Written as plain text with no CDATA wrapper, so the value must already be escaped.
        String xml = getXmlElement(key, value, keysAndValuePairs, false);
        stream.print(xml);
    }

    /**
     * printXmlElement
     *
     * @param stream
     * @param key
     * @param value
     * @param keysAndValuePairs
     * @param textAsCdata
     */
    public static void printXmlElement(PrintStream stream,
                                       String key,
                                       String value,
                                       Hashtable<String, String> keysAndValuePairs,
                                       boolean textAsCdata)
    {
        String xml = getXmlElement(key, value, keysAndValuePairs, textAsCdata);
        stream.print(xml);
    }

    /**
     * printXmlElement
     *
     * @param stream
     * @param key
     * @param value
     * @param keysAndValuePairs
     */
    public static void printXmlElement(PrintStream stream,
                                       String key,
                                       int value,
                                       Hashtable<String, String> keysAndValuePairs)
    {
        // String.valueOf gives the same text as Integer.toString, so the output matches
        // getXmlElement(key, int, ...).
        String xml = getXmlElement(key, String.valueOf(value), keysAndValuePairs, false);
        stream.print(xml);
    }

    /**
     * printXmlElement
     *
     * @param stream
     * @param key
     * @param value
     * @param keysAndValuePairs
     */
    public static void printXmlElement(PrintStream stream,
                                       String key,
                                       boolean value,
                                       Hashtable<String, String> keysAndValuePairs)
    {
        String xml = getXmlElement(key, String.valueOf(value), keysAndValuePairs, false);
        stream.print(xml);
    }

    /**
     * getXmlTagStart
     *
     * @param key
     * @param keysAndValuePairs
     * @return
     */
    public static String getXmlTagStart(String key,
                                        Hashtable<String, String> keysAndValuePairs)
    {
        StringBuffer ret = new StringBuffer();
        // The key and attribute values are written as given, with no escaping. They must already
        // be legal XML, double quotes included.
        ret.append("<" + key);

        // A null map yields a tag with no attributes, e.g. "<row>".
        if (keysAndValuePairs != null)
        {
            // Hashtable iteration order is unspecified, so attribute order need not match
            // insertion order.
            Iterator<String> i = keysAndValuePairs.keySet().iterator();

            while (i.hasNext())
            {
                String currentKey = i.next();
                String value = keysAndValuePairs.get(currentKey);
                // Example: key "row" with {id=7} gives <row id="7">.
                ret.append(" " + currentKey + "=\"" + value + "\"");
            } // while
        } // if

        ret.append(">");
        return (ret.toString());
    } // getXmlTagStart

    /**
     * getXmlTagEnd
     *
     * @param key
     * @return
     */
    public static String getXmlTagEnd(String key)
    {
        // Example: key "row" gives </row>.
        return ("</" + key + ">");
    } // getXmlTagEnd

    /**
     * getXmlElement
     *
     * @param key
     * @param value
     * @param keysAndValuePairs
     * @return
     */
    public static String getXmlElement(String key,
                                       boolean value,
                                       Hashtable<String, String> keysAndValuePairs)
    {
        // The element text is "true" or "false".
        return (getXmlElement(key, Boolean.toString(value), keysAndValuePairs, false));
    } // getXmlElement

    /**
     * getXmlElement
     *
     * @param key
     * @param value
     * @param keysAndValuePairs
     * @return
     */
    public static String getXmlElement(String key,
                                       Code value,
                                       Hashtable<String, String> keysAndValuePairs)
    {
        return (getXmlElement(key, value.getCode(), keysAndValuePairs, false));
    } // getXmlElement

    /**
     * getXmlElement
     *
     * @param key
     * @param value
     * @param keysAndValuePairs
     * @return
     */
    public static String getXmlElement(String key,
                                       int value,
                                       Hashtable<String, String> keysAndValuePairs)
    {
        return (getXmlElement(key, Integer.toString(value), keysAndValuePairs, false));
    } // getXmlElement

    /**
     * getXmlElement
     *
     * @param key
     * @param value
     * @param keysAndValuePairs
     * @return
     */
    public static String getXmlElement(String key,
                                       long value,
                                       Hashtable<String, String> keysAndValuePairs)
    {
        return (getXmlElement(key, Long.toString(value), keysAndValuePairs, false));
    } // getXmlElement

    /**
     * getXmlElement
     *
     * @param key
     * @param value
     * @param keysAndValuePairs
     * @param textAsCdata
     * @return
     */
    public static String getXmlElement(String key,
                                       String value,
                                       Hashtable<String, String> keysAndValuePairs,
                                       boolean textAsCdata)
    {
        // Example: ("n", "5", null, false) gives <n>5</n>; with textAsCdata true it gives
        // <n><![CDATA[5]]></n>.
        StringBuffer ret = new StringBuffer();
        ret.append(getXmlTagStart(key, keysAndValuePairs));

        if (textAsCdata)
        {
            // CDATA lets the value hold < and & unescaped, but the value must not contain "]]>",
            // which would end the section.
            ret.append("<![CDATA[");
        } // if

        // A null value is appended as the text "null".
        ret.append(value);

        if (textAsCdata)
        {
            ret.append("]]>");
        } // if

        ret.append(getXmlTagEnd(key));
        return (ret.toString());
    } // getXmlElement
} // XmlStreamWriter
