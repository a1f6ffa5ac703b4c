/*
 * Loads one registry branch into memory at construction and serves setting values from it, caching
 * each text read by setting name. Reads and updates address a setting as the settings prefix, a
 * slash and the setting name inside the loaded tree. Updates change the in-memory tree and the
 * cache together. Nothing reaches the registry until saveSettingsToRegistry sends a copy of the
 * settings subtree back.
 */
package com.sydalia.shared.registry;

import com.sydalia.infra.db.DbProxy;
import com.sydalia.shared.exception.InfraException;
import com.sydalia.shared.exception.PssInternalException;
import com.sydalia.shared.util.string.EnhancedString;
import com.sydalia.shared.util.xml.XmlFlat;

import java.util.HashMap;

import org.jdom.Element;

public abstract class CachedRegistryTree
{
    private String m_registryPath;
    private Element m_tree;
    private String m_settingsPrefix;
    /**
     * Maps bare setting names to their text. Only non-null values are stored, so a missing
     * optional setting is looked up in the tree again on every call.
     */
    private HashMap<String, String> m_cachedSettings;

    public CachedRegistryTree(String registryPath, String settingsPrefix, String registryBackupFile) 
        throws PssInternalException
    {
        m_registryPath = registryPath;
        // The tree is fetched once here and later reads never contact the registry, so changes
        // made elsewhere are not seen by this instance.
        m_tree = QuickRegistry.getTree(m_registryPath, registryBackupFile);
        m_settingsPrefix = settingsPrefix;
        m_cachedSettings = new HashMap<String, String>();
    }

    public String getSetting(String settingName) throws PssInternalException
    {
        return getSetting(settingName, true);
    }

    public String getSetting(String settingName, boolean mandatory) throws PssInternalException
    {
        //When calling getSetting() with cast to boolean / long / int, settingName is
        //used later as a key in the HashMap.
        //Question: If no such value exists, will m_cachedSettings HashMap be created each time getSetting is called with mandatory=false?
        //Answer: No.
        //If you search in the HashMap for a key and there is no entry for that key, then there will be no entry created.
        if (m_cachedSettings.containsKey(settingName))
        {
            return(m_cachedSettings.get(settingName));
        }

        String value = new XmlFlat(m_tree).getElementText(m_settingsPrefix + "/" + settingName);
        // A missing mandatory setting fails before anything is cached, so a later call repeats the
        // lookup and fails again.
        if(mandatory && value==null)
        {
            throw new InfraException(null, settingName + " registry setting is missing");
        }

        if (value!=null)
            m_cachedSettings.put(settingName, value);

        return value;
    }

    public boolean getSettingBoolean(String settingName) throws PssInternalException
    {
        // Boolean.valueOf gives true only for "true" in any letter case; any other text, such as
        // "yes" or "1", reads as false.
        return(Boolean.valueOf(getSetting(settingName)));
    }

    public long getSettingLong(String settingName) throws PssInternalException
    {
        String value = getSetting(settingName);
        // Text that is not a plain decimal number, including text with surrounding spaces, makes
        // parseLong throw NumberFormatException.
        return(Long.parseLong(value));
    }

    public int getSettingInt(String settingName) throws PssInternalException
    {
        return(Integer.parseInt(getSetting(settingName)));
    }

    public void setSetting(String settingName, boolean value) throws PssInternalException
    {
        setSetting(settingName, Boolean.toString(value));
    }

    public void setSetting(String settingName, int value) throws PssInternalException
    {
        setSetting(settingName, Integer.toString(value));
    }

    public void setSetting(String settingName, String value) throws PssInternalException
    {
        // Only an existing element can be changed; no new setting element is created.
        Element setting = new XmlFlat(m_tree).getElement(m_settingsPrefix + "/" + settingName);
        if (setting==null)
        {
            throw new InfraException(null, "setting " + settingName + " not found");
        }

        setting.setText(value);
        // Updating the cache alongside the tree keeps getSetting from returning the earlier value.
        m_cachedSettings.put(settingName, value);
    }

    public Element getTree()
    {
        return m_tree;
    }

    public void saveSettingsToRegistry() throws PssInternalException
    {
        saveSettingsToRegistry(null);
    }

    protected void saveSettingsToRegistry(DbProxy proxy) throws PssInternalException
    {
        // With a non-empty prefix only the child named by it is saved; otherwise the whole loaded
        // tree is saved.
        Element clone = getTree();
        if (!new EnhancedString(m_settingsPrefix).isEmptyOrNull())
            clone = clone.getChild(m_settingsPrefix);

        // The detached copy is what gets sent, so m_tree itself stays part of this instance.
        clone = ( Element ) clone.clone();

        String baseRegistry = m_registryPath;
        if (baseRegistry.endsWith("/"))
            baseRegistry = baseRegistry.substring(0, baseRegistry.length()-1);

        // The saved subtree is written under the parent of the registry path: "/registry/a/b/"
        // first becomes "/registry/a/b" and then "/registry/a".
        baseRegistry = baseRegistry.substring(0,baseRegistry.lastIndexOf("/"));

        // Without a proxy the parent path is used as is; with one, setTree rewrites it for that
        // proxy first.
        if (proxy==null)
            QuickRegistry.setTree(baseRegistry, clone);
        else
            QuickRegistry.setTree(baseRegistry, clone, proxy);
    }
}
