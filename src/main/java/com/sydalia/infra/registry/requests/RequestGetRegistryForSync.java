/*
 * Handles a get-sync-files request by running a RegistrySync for every proxy, or for each listed
 * proxy id. doWork stores the handle-disabled-proxies flag in a field before any sync; the flag is
 * false when the element is absent. sync() copies the flag onto each RegistrySync before calling
 * its sync method.
 */
package com.sydalia.infra.registry.requests;

import com.sydalia.infra.registry.sync.RegistrySync;
import com.sydalia.shared.exception.PssInternalException;
import com.sydalia.shared.util.requests.InterfaceRequestXml;
import com.sydalia.shared.util.xml.XMLUtility;

import java.io.InputStream;

import org.jdom.Element;

/**
 * Request for syncing registry files to proxies.
 */
public class RequestGetRegistryForSync implements InterfaceRequestXml
{
	public final static String REQUEST_TYPE = "get-sync-files";
	public final static String HANDLE_DISABLED_PROXIES_ELEMENT = "handle-disabled-proxies";
	public final static String PROXIES_ELEMENT = "proxies";
	public final static String PROXY_CHILD_ELEMENT = "proxy";

	private boolean m_handleDisabledProxies;
	
	public void doWork(Element in, Element inOut) throws Throwable
	{
		m_handleDisabledProxies = XMLUtility.getChildTextAsBooleanWithDefault(in, HANDLE_DISABLED_PROXIES_ELEMENT,false);
		
		Element proxies = in.getChild(PROXIES_ELEMENT);
		
		// if no proxies element, assume all proxies to sync.
		if (proxies == null)
		{
			syncAllProxies();
		}
		else
		{
			// An empty proxies element syncs nothing, since it is not treated like a missing one.
			// Ids are synced one by one, so an exception stops the remaining ones.
			for (Object oProxy : proxies.getChildren())
			{
				Element proxy = (Element)oProxy;
				// Text that is not an integer makes Integer.valueOf throw NumberFormatException.
				int proxyId = Integer.valueOf(proxy.getText());
				syncProxy(proxyId);
			}
		}
	}
	
	@Override
	public InputStream getReturnedStream() throws Throwable
	{
		return null;
	}

	private void syncAllProxies() throws PssInternalException
	{
		RegistrySync sync = new RegistrySync();
		sync(sync);
	}

	private void syncProxy(int proxyId) throws PssInternalException
	{
		RegistrySync sync = new RegistrySync(proxyId);
		sync(sync);
	}

	private void sync(RegistrySync sync) throws PssInternalException
	{
		sync.setHandleDisabledProxies(m_handleDisabledProxies);
		sync.sync();
	}
}
