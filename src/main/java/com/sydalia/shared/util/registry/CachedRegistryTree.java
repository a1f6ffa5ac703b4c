/*
 * Loads a registry XML tree once in the constructor and serves settings found under a prefix
 * element, caching each value found so later reads skip the XML lookup. Writes change both the
 * element text and the cache. saveSettingsToRegistry copies the prefix subtree and stores it
 * through QuickRegistry one level above the registry path, either directly or through a given
 * DbProxy.
 */
package com.sydalia.shared.util.registry;

import com.sydalia.infra.db.DbProxy;
import com.sydalia.shared.util.exception.InfraException;
import com.sydalia.shared.util.exception.PssInternalException;
import com.sydalia.shared.util.string.EnhancedString;
import com.sydalia.shared.util.xml.XmlFlat;

import java.util.HashMap;

import org.jdom.Element;

public abstract class CachedRegistryTree
{
	private String m_registryPath;
	
	// The xml object
	private Element m_tree;

	private String m_settingsPrefix;

	private HashMap<String,String> m_cachedSettings;


	public CachedRegistryTree(String registryPath, 
							  String settingsPrefix,
							  String registryBackupFile)
	throws PssInternalException
	{
		m_registryPath = registryPath;

		m_tree = QuickRegistry.getTree(m_registryPath, registryBackupFile);

		m_settingsPrefix = settingsPrefix;

		m_cachedSettings = new HashMap<String,String>();
	}


	// =======================================================================
	// Simple convenience proxies
	// =======================================================================

	public String getSetting(String settingName)
	throws PssInternalException
	{
		return getSetting(settingName, true);
	}


	public String getSetting(String settingName, 
                               boolean mandatory)
    throws PssInternalException
    {
		// Only non-null values are ever cached, so a cache hit returns early without the mandatory
		// check and is never null.
		if (m_cachedSettings.containsKey(settingName))
		{
			return m_cachedSettings.get(settingName);
		}

		// The lookup path joins prefix and name with a slash: prefix "settings" and name "timeout"
		// give "settings/timeout".
		String value = 
			new XmlFlat(m_tree)
					.getElementText(m_settingsPrefix + "/" + settingName);

		if ((mandatory) && (value == null))
		{
			throw new InfraException(null, settingName + " registry setting is missing");
		}

		// Absent values are not cached, so each read of a missing optional setting repeats the XML
		// lookup.
		if (value != null)
		{
			m_cachedSettings.put(settingName, value);
		}

		return value;
	}


	public boolean getSettingBoolean(String settingName)
	throws PssInternalException
	{
		// The setting is mandatory here, so the value is never null; Boolean.valueOf gives true
		// only for "true" in any case, and false for any other text.
		return Boolean.valueOf(getSetting(settingName)).booleanValue();
	}

	public long getSettingLong(String settingName) 
	throws PssInternalException
	{
		String value = getSetting(settingName);

		// Non-numeric text makes Long.parseLong throw an unchecked NumberFormatException that is
		// not wrapped.
		return Long.parseLong(value);
	}

	public int getSettingInt(String settingName)
	throws PssInternalException
	{
		return Integer.parseInt(getSetting(settingName));
	}


	public void setSetting(String settingName, boolean value)
	throws PssInternalException
	{
		setSetting(settingName, Boolean.toString(value));
	}


	public void setSetting(String settingName, int value)
	throws PssInternalException
	{
		setSetting(settingName, Integer.toString(value));
	}

	/**
	 * Only an element that already exists can be changed; a missing one raises InfraException and
	 * the cache is left as it was.
	 */
	public synchronized void setSetting(String settingName, String value)
    throws PssInternalException
    {
		Element settingNode = 
			new XmlFlat(m_tree)
					.getElement(m_settingsPrefix + "/" + settingName);

		if (settingNode == null)
		{
			throw new InfraException(null, "setting " + settingName + " not found");
		}

		settingNode.setText(value);

		// Updating the cache keeps later getSetting calls in step with the changed tree.
		m_cachedSettings.put(settingName, value);
	}

	public Element getTree()
	{
		return m_tree;
	}

	
	public void saveSettingsToRegistry()
	throws PssInternalException
	{
		saveSettingsToRegistry(null);
	}
	


	protected void saveSettingsToRegistry(DbProxy proxy)
	throws PssInternalException
	{
		Element tree = getTree();

		// With an empty or null prefix the whole tree is saved; otherwise only the direct child
		// named by the prefix is saved.
		if (!new EnhancedString(m_settingsPrefix).isEmptyOrNull())
		{
			tree = tree.getChild(m_settingsPrefix);
		}

		// JDOM clone gives a deep copy with no parent, so the live tree is not handed to the
		// registry.
		tree = (Element) tree.clone();

		String atLevel = m_registryPath;

		// Trace: "/registry/products/infrastructure/agents/settings/" loses its trailing slash,
		// then everything from the last slash on, leaving
		// "/registry/products/infrastructure/agents". A path with no slash makes substring throw.
		if (atLevel.endsWith("/"))
		{
			atLevel = atLevel.substring(0, atLevel.length() - 1);
		}
		atLevel = atLevel.substring(0, atLevel.lastIndexOf("/"));

		if (proxy == null)
		{
			QuickRegistry.setTree(atLevel, tree);
		}
		else
		{
			QuickRegistry.setTree(atLevel, tree, proxy);
		}
	}
}
