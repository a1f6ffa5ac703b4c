/*
 * Switches relay-to-main on for one proxy. When the request's flag is true, the proxy is loaded
 * twice. Only the second copy gets the flag, RelayProxy works on the old and new pair, and the
 * changed copy is stored.
 */
package com.sydalia.infra.main.requests.attach;

import com.sydalia.infra.communication.relay.install.RelayProxy;
import com.sydalia.infra.db.DbProxy;
import com.sydalia.shared.exception.PssInternalException;
import com.sydalia.shared.util.requests.InterfaceRequestXml;

import java.io.InputStream;

import org.jdom.Element;

public class RequestRelayToMainUpdate implements InterfaceRequestXml
	{
	public static final String REQUEST_TYPE = "request-relay-to-main-update";
	
	
	
	
	/*-------------------------------------- Methods ----------------------------------------*/
	/*-------------------------------------- Methods (1a) -----------------------------------*/
	@Override
	public void doWork(Element request, Element response) throws Throwable
		{
		// Boolean(String) is true only for "true" in any case, so a missing child or any other
		// text gives false and nothing changes.
		boolean relayToMain = new Boolean(request.getChildText("relay-to-main"));
		// This is parsed before the flag is tested, so a missing or non-numeric proxy-id throws
		// even when relay-to-main is false.
		int proxyId = Integer.parseInt(request.getChildText("proxy-id"));
		if(relayToMain == true)
			{
			DbProxy oldDbProxy = DbProxy.loadById(proxyId, true);
			DbProxy newDbProxy = DbProxy.loadById(proxyId, true);
			newDbProxy.setRelayToMain(relayToMain);
			RelayProxy relayProxy = new RelayProxy(oldDbProxy,newDbProxy);
			relayProxy.doWork();
			newDbProxy.update();
			}
		}

	@Override
	public InputStream getReturnedStream() throws PssInternalException
		{
		return null;
		}

	}
