package com.sydalia.shared.sync.requests;

import com.sydalia.shared.sync.SyncProxy;
import com.sydalia.shared.util.requests.InterfaceRequestXml;

import java.io.InputStream;

import org.jdom.Element;

/**
 * a request that registers a proxy's sync file on the main and runs its full sync (a proxy
 * upgraded from 9.0 sends it).
 */
public class RequestCreateProxyAndSyncFull implements InterfaceRequestXml
{
	public static final String REQUEST_CODE = "create-proxy-and-sync-full";

	public InputStream getReturnedStream() throws Exception
	{
		return null;
	}

	public void doWork(Element request, Element response) throws Throwable
	{
		int proxyId = Integer.parseInt(request.getChildText("proxy-id"));
		SyncProxy.attach(proxyId);
	}

}
