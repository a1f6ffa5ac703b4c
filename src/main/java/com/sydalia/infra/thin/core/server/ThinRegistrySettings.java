/*
 * Provides the thin-server settings as a lazily created singleton over the registry branch
 * thin/settings, backed by a local XML cache file. It also names the keys that callers read with
 * getSetting*. isTrial reads the trial flag through that singleton on each call. refresh drops the
 * singleton so the next getInstance builds it again from the registry.
 */
package com.sydalia.infra.thin.core.server;

import com.sydalia.shared.exception.PssInternalException;
import com.sydalia.shared.registry.CachedRegistryTree;

public class ThinRegistrySettings extends CachedRegistryTree
{
	/**
	 * Boolean read by isTrial. It switches ThinInstance between per-user and per-host handling and
	 * turns off client certificates in the listener.
	 */
	public static final String SETTING_TRIAL = "trial";
	public static final String SETTING_TRIAL_HOST = "trial-ssl-host";
	public static final String SETTING_TRIAL_URL = "trial-url";
	public static final String SETTING_MAX_ACCEPTED_SOCKETS = "max-accepted-sockets";
	public static final String SETTING_SECURITY_ENABLED = "security-enabled";
	public static final String SETTING_MAX_INSTANCES_PER_USER = "max-instances-per-user";
	public static final String SETTING_MAX_TIMEOUTS = "timeouts-max";
	public static final String SETTING_IP_SOCKETS_PER_SLICE = "ip-sockets-allowed-per-slice";
	public static final String SETTING_MAX_DATA_QUEUE_ELEMENTS = "max-data-queue-elements";
	public static final String SETTING_MAX_CONSUME_QUEUE_ELEMENTS = "max-consume-queue-elements";
	public static final String SETTING_WAIT_FOR_SSL_TIMEOUT = "wait-for-ssl-timeout";

	private static volatile ThinRegistrySettings m_instance;

	//*********************************************************************************
	private ThinRegistrySettings() throws PssInternalException
	{
		super("/registry/products/infrastructure/thin/settings/", "", "./infra/backup/thin_registry_cache.xml");
	}

	//*********************************************************************************
	public synchronized static ThinRegistrySettings getInstance() throws PssInternalException
	{
		if (m_instance == null)
			m_instance = new ThinRegistrySettings();

		return m_instance;
	}

	//*********************************************************************************
	public static boolean isTrial() throws PssInternalException
	{
		boolean trial = ThinRegistrySettings.getInstance().getSettingBoolean(SETTING_TRIAL);
		return trial;
	}

	//*********************************************************************************
	public static void refresh()
	{
		// Nothing is reloaded in place; callers still holding the old object keep reading it.
		m_instance = null;
	}
}
