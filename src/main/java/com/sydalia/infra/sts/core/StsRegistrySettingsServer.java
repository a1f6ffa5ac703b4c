/*
 * Keeps the cached registry tree for this host's STS settings. Both its registry path and its
 * backup file name contain the local server name taken from site configuration. The name and path
 * are computed once and kept in static fields that refresh does not clear; refresh drops only the
 * instance.
 */
package com.sydalia.infra.sts.core;

import com.sydalia.shared.communication.SiteConfigParms;
import com.sydalia.shared.exception.PssInternalException;
import com.sydalia.shared.registry.CachedRegistryTree;
import com.sydalia.shared.registry.QuickRegistry;

public class StsRegistrySettingsServer extends CachedRegistryTree
{
	private static String m_serverRegistryPath;
	private static String m_localServer;
	
	// singleton instance
 	private volatile static StsRegistrySettingsServer m_instance;
 	
	public StsRegistrySettingsServer() throws PssInternalException
	{
		super(getServerPath(), "", "./infra/backup/sts_registry_cache_"+getLocalServerName()+".xml");
	}
	
	private static String getServerPath() throws PssInternalException
	{
		// The registry directory is created only when the path is first computed, not on each
		// construction or refresh.
		if(m_serverRegistryPath == null)
		{
			m_serverRegistryPath = getServerPath(getLocalServerName());
			QuickRegistry.createDir(m_serverRegistryPath);
		}
		
		return m_serverRegistryPath;
	}
	
	/**
	 * Builds the path for any host without creating it; for example, host "h1" gives
	 * /registry/products/infrastructure/sts/hosts/h1/settings/.
	 */
	public static String getServerPath(String serverName) throws PssInternalException
	{
		return "/registry/products/infrastructure/sts/hosts/"+serverName+"/settings/";
	}
	
	private static String getLocalServerName() throws PssInternalException
	{
		if(m_localServer == null)
		{
			SiteConfigParms siteConfigParms = new SiteConfigParms();
			m_localServer = siteConfigParms.getLocalName();
		}
		
		return m_localServer;
	}
	
	/////////////////////////////////////////////
	// public methods
	/////////////////////////////////////////////

	public static synchronized StsRegistrySettingsServer getInstance() throws PssInternalException
	{
		if(m_instance == null)
			m_instance = new StsRegistrySettingsServer();
		
		return m_instance;
	}
	
	public static void refresh()
	{
		m_instance = null;
	}
}
