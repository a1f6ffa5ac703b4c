package com.sydalia.infra.sts.core;

import com.sydalia.shared.exception.PssInternalException;

/**
 * Singleton that merges two registry trees: the per-host server settings override the shared
 * general settings.
 */
public class StsRegistrySettings
{
	// singleton instance
 	private volatile static StsRegistrySettings m_instance;
 		 	
 	private StsRegistrySettingsGeneral  m_generalSettings;
 	private StsRegistrySettingsServer m_serverSettings;

 	private StsRegistrySettings() throws PssInternalException
 	{
 		m_generalSettings = StsRegistrySettingsGeneral.getInstance();
 		m_serverSettings = StsRegistrySettingsServer.getInstance();
 	}
 	
 	public static synchronized StsRegistrySettings getInstance() throws PssInternalException
 	{
 		if(m_instance == null)
 			m_instance = new StsRegistrySettings();
 		
 		return m_instance;
 	}
 	 
 	/**
 	 * The sub-singletons are dropped too, so the next getInstance builds fresh trees; callers
 	 * still holding the old instance keep the old trees.
 	 */
 	public static void refresh()
 	{
 		StsRegistrySettingsGeneral.refresh();
 		StsRegistrySettingsServer.refresh();
 		m_instance = null;
 	}

 	/**
 	 * Returns true if communication data should be compressed
 	 */
 	public boolean isZipCommunication() throws PssInternalException
 	{
 		return getSettingBoolean("compress-communication");
 	}

 	/**
 	 * The STS time slice, in milliseconds.
 	 */
 	public long getTimesliceSize() throws PssInternalException
 	{
 		return getSettingLong("time-slice-size");
 	}
 	
 	////////////////////////////////////////////////////////////
 	///  setting methods (getSetting, getSettingBoolean, getSettingLong and getSettingInt)
 	//////////////////////////////////////////////////////////
 	
 	
 	/**
 	 * Returns the setting value from the server tree if set, or if not set from the general tree.
 	 *
 	 * Throws exception if not set in both registry trees.
 	 */
 	public String getSetting(String name) throws PssInternalException
 	{
 		return getSetting(name, true);
 	}
 	
 	
 	/**
 	 * Returns the setting value from the server tree if set, or from the general tree if set
 	 * otherwise returns null or throw exception (depends on mandatory parameter) if not set in
 	 * both trees
 	 */
 	public String getSetting(String name, boolean mandatory) throws PssInternalException
 	{
 		// first try the server tree - if setting not set there try to it from general tree
 		String serverSetting = m_serverSettings.getSetting(name, false);
 		
  		// The server tree is read as optional, so mandatory only governs the general tree lookup.
  		if (serverSetting != null)
 			return serverSetting;

 		return m_generalSettings.getSetting(name, mandatory);	
 	}
 	
 	public boolean getSettingBoolean(String name) throws PssInternalException
 	{
 		String booleanSetting = getSetting(name);
 		
 		// Any value other than "true", in any letter case, yields false.
 		return Boolean.valueOf(booleanSetting);
 	}
 	
 	public long getSettingLong(String name) throws PssInternalException
 	{
 		String lonSetting = getSetting(name);
 		
 		// A non-numeric value throws NumberFormatException.
 		return Long.parseLong(lonSetting); 
 	}
 	
 	public int getSettingInt(String name) throws PssInternalException
 	{
 		String intSetting = getSetting(name);
 		
 		return Integer.parseInt(intSetting);
 	}
 
 	
 
 	public void saveSettingsToRegistry() throws PssInternalException
 	{
 		// The general tree is saved first; if that throws, the server tree is not saved.
 		m_generalSettings.saveSettingsToRegistry();
		m_serverSettings.saveSettingsToRegistry();
 	}
 	
 	/////////////////////////
 	///  setSetting methods
 	////////////////////////
 	
 	public void setSetting(String path, boolean value) throws PssInternalException
 	{
 		setSetting(path, Boolean.toString(value));
 	}
 	
 	public void setSetting(String path, int intSetting) throws PssInternalException
 	{
 		setSetting(path, Integer.toString(intSetting));
 	}
 	
 	/**
 	 * This method is work on the general/server settings.
 	 * So if the server settings has this element, it will only update the element in the 
 	 * server setting, and vice versa.
 	 */
 	public void setSetting(String path, String strSetting) throws PssInternalException
 	{
 		// If it's not configured on server settings, update the global settings.
 		String setting = m_serverSettings.getSetting(path, false);
 		// A key found in neither tree is written to the general tree.
 		if(setting == null)
 			m_generalSettings.setSetting(path, strSetting);
 		else
 		// If it is configured on server settings, update the server settings
 			m_serverSettings.setSetting(path, strSetting);
 	}
}
