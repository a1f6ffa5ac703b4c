package com.sydalia.autodiscovery.shared.util;

import com.sydalia.autodiscovery.shared.ConfigurationException;

import org.jdom.Element;

/**
 * Reads typed values from the child elements of a configuration element. A missing parent, a
 * missing child or an empty text gives the default; a text that is not of the asked type is a
 * ConfigurationException.
 */
public class ConfigUtils
{
    /**
     * The placeholder that getters replace with the name of the host they are asked about.
     */
    public static final String HOST_NAME_VARIABLE = "$localHostName";

    public static String getStringValue(Element element, String childName, String defaultValue)
    {
        String value = getText(element, childName);
        if (value == null)
        {
            value = defaultValue;
        }
        return value;
    }

    public static int getIntValue(Element element, String childName, int defaultValue) throws ConfigurationException
    {
        String value = getText(element, childName);
        if (value == null)
        {
            return defaultValue;
        }
        try
        {
            return Integer.parseInt(value);
        }
        catch (NumberFormatException e)
        {
            throw new ConfigurationException("Value of " + childName + " is not an integer: " + value, e);
        }
    }

    public static long getLongValue(Element element, String childName, long defaultValue) throws ConfigurationException
    {
        String value = getText(element, childName);
        if (value == null)
        {
            return defaultValue;
        }
        try
        {
            return Long.parseLong(value);
        }
        catch (NumberFormatException e)
        {
            throw new ConfigurationException("Value of " + childName + " is not a long: " + value, e);
        }
    }

    public static boolean getBooleanValue(Element element, String childName, boolean defaultValue) throws ConfigurationException
    {
        String value = getText(element, childName);
        if (value == null)
        {
            return defaultValue;
        }
        if (value.equalsIgnoreCase("true"))
        {
            return true;
        }
        if (value.equalsIgnoreCase("false"))
        {
            return false;
        }
        throw new ConfigurationException("Value of " + childName + " is not a boolean: " + value);
    }

    /**
     * Replaces every HOST_NAME_VARIABLE in value with hostName. A null value stays null.
     */
    public static String replaceHostNameVariable(String value, String hostName)
    {
        if (value == null || hostName == null)
        {
            return value;
        }
        return value.replace(HOST_NAME_VARIABLE, hostName);
    }

    /**
     * @return the trimmed text of the child, or null when there is none
     */
    private static String getText(Element element, String childName)
    {
        if (element == null)
        {
            return null;
        }
        String value = element.getChildTextTrim(childName);
        if (value == null || value.length() == 0)
        {
            return null;
        }
        return value;
    }
}
