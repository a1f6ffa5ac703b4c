package com.sydalia.shared.sync.requests;

import com.sydalia.shared.sync.SyncProxy;
import com.sydalia.shared.util.requests.InterfaceRequestXml;

import java.io.InputStream;

import org.jdom.Element;

/**
 * @aliases runProxySync
 * a request that runs the sync between the main db and a proxy on the main db server.
 */
public class RequestRunProxySync implements InterfaceRequestXml
{
	public static final String REQUEST_CODE = "run-proxy-sync";

	public InputStream getReturnedStream() throws Exception
	{
		return null;
	}

	public void doWork(Element request, Element response) throws Throwable
	{
		// parseInt throws NumberFormatException when proxy-id is missing or not a number. The two
		// flags below read as false when their elements are absent.
		int proxyId = Integer.parseInt(request.getChildText("proxy-id"));
		// new Boolean(String) is true only for "true" in any letter case; any other text, or null,
		// gives false.
		boolean fullSync = (new Boolean(request.getChildText("full-sync"))).booleanValue();
		boolean suppressError = (new Boolean(request.getChildText("suppress-error"))).booleanValue();

		SyncProxy.syncMainToProxyOnMainJvm(proxyId, fullSync, suppressError);
	}

}
