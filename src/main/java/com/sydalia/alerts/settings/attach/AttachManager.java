package com.sydalia.alerts.settings.attach;

import com.sydalia.alerts.setup.components.RegisteredProductAlertsFocal;
import com.sydalia.infra.db.DbProxy;
import com.sydalia.infra.registry.sync.QuickRegistryFileSync;
import com.sydalia.infra.setup.components.RegisteredProductInfrastructure;
import com.sydalia.infra.setup.core.registry.RegistryDefaultFile;
import com.sydalia.shared.exception.InfraException;
import com.sydalia.shared.exception.PssInternalException;
import com.sydalia.shared.registry.QuickRegistry;
import com.sydalia.shared.util.requests.progress.GuiApi;

import org.jdom.Element;

/**
 * Joins the alerts focal of an attached proxy to the alerts settings of the main, and parts it
 * again. The notification settings (MOM, SNMP, mail) are kept by the main for every proxy: attach
 * copies the main's settings into the proxy's registry and pushes them to the proxy; detach gives
 * the proxy back the default settings its alerts focal is installed with. The main's own proxy
 * already holds the main's settings, so both leave it alone.
 */
public class AttachManager
{
	public static final String ALERTS_REGISTRY = "/registry/products/alerts";

	/**
	 * Settings the main shares with its proxies; each is a registry branch under ALERTS_REGISTRY
	 * with a default file alerts/&lt;name&gt;.xml.
	 */
	public static final String[] SHARED_SETTINGS = {"mom", "snmp", "mail"};

	private String m_proxyId;
	private GuiApi m_guiApi;

	public AttachManager(String proxyId, GuiApi guiApi)
	{
		m_proxyId = proxyId;
		m_guiApi = guiApi;
	}

	public GuiApi getGuiApi()
	{
		return m_guiApi;
	}

	private DbProxy getProxy() throws PssInternalException
	{
		int id;
		try
		{
			id = Integer.parseInt(m_proxyId.trim());
		}
		catch (RuntimeException e)
		{
			throw new InfraException(e, "invalid proxy id (" + m_proxyId + ")");
		}
		return DbProxy.loadById(id, true);
	}

	/**
	 * True when the proxy has an alerts focal of its own and is not the main's own proxy.
	 */
	private boolean isRequired(DbProxy dbProxy) throws PssInternalException
	{
		if (!RegisteredProductAlertsFocal.TYPE_FOCAL.isInstalled(dbProxy))
		{
			return false;
		}
		if (RegisteredProductInfrastructure.TYPE_MAIN.isInstalled()
				&& RegisteredProductInfrastructure.TYPE_MAIN.getProxy().equals(dbProxy))
		{
			return false;
		}
		return true;
	}

	public static String getSettingsPath(String settings)
	{
		return ALERTS_REGISTRY + "/" + settings;
	}

	/**
	 * Copies each shared settings branch of the main into the proxy's registry and syncs it to the
	 * proxy. A branch the main does not hold is skipped.
	 */
	public void attach() throws PssInternalException
	{
		DbProxy dbProxy = getProxy();
		if (!isRequired(dbProxy))
		{
			return;
		}
		for (String settings : SHARED_SETTINGS)
		{
			String path = getSettingsPath(settings);
			Element mainSettings = QuickRegistry.getTree(path, false);
			if (mainSettings == null)
			{
				continue;
			}
			QuickRegistry.setTree(ALERTS_REGISTRY, (Element) mainSettings.clone(), dbProxy);
			QuickRegistryFileSync.syncFileToProxyByPath(path, dbProxy.getId(), false);
		}
	}

	/**
	 * Puts the default file of each shared settings branch back into the proxy's registry, as the
	 * alerts focal install does, and syncs it to the proxy.
	 */
	public void detach() throws PssInternalException
	{
		DbProxy dbProxy = getProxy();
		if (!isRequired(dbProxy))
		{
			return;
		}
		for (String settings : SHARED_SETTINGS)
		{
			String path = getSettingsPath(settings);
			QuickRegistry.createDir(path, dbProxy);
			new RegistryDefaultFile("alerts/" + settings + ".xml").setToRegistry(path, dbProxy);
			QuickRegistryFileSync.syncFileToProxyByPath(path, dbProxy.getId(), false);
		}
	}
}
