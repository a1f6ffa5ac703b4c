/*
 * Keeps one lazily created, cached registry tree for the general STS settings, under a fixed
 * registry path with a local backup cache file. getInstance builds it under the class lock on
 * first use. refresh only drops the reference, so the next getInstance builds a new tree while
 * callers keep any instance they already hold.
 */
package com.sydalia.infra.sts.core;

import com.sydalia.shared.exception.PssInternalException;
import com.sydalia.shared.registry.CachedRegistryTree;

public class StsRegistrySettingsGeneral extends CachedRegistryTree
{
	private final static String REGISTRY_PATH = "/registry/products/infrastructure/sts/settings/";
	
	// singleton instance
 	private volatile static StsRegistrySettingsGeneral m_instance;


	/////////////////////////////////////////////
	// private methods
	/////////////////////////////////////////////
	
	private StsRegistrySettingsGeneral() throws PssInternalException
	{
		super(REGISTRY_PATH, "", "./infra/backup/sts_registry_cache.xml");
	}

	
	/////////////////////////////////////////////
	// public methods
	/////////////////////////////////////////////

	public static synchronized StsRegistrySettingsGeneral getInstance() throws PssInternalException
	{
		if(m_instance == null)
			m_instance = new StsRegistrySettingsGeneral();
		
		return m_instance;
	}
	
	public static void refresh()
	{
		m_instance = null;
	}
}
