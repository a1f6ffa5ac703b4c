package com.sydalia.infra.thin.requests;

import com.sydalia.infra.thin.core.server.available.ThinAvailableInstancesServer;
import com.sydalia.shared.util.requests.InterfaceRequestXml;

import java.io.InputStream;

import org.jdom.Element;

/**
 * The instances that sent data to this SSL listener, one instance element (id, time) each.
 */
public class RequestThinAvailableInstances implements InterfaceRequestXml{
	public static final String REQUEST_CODE = "get-available-instances";
	@Override
	public InputStream getReturnedStream() throws Throwable {
		return null;
	}

	@Override
	public void doWork(Element request, Element response) throws Throwable {
		Element available = ThinAvailableInstancesServer.getInstance().getAvailableInstances();
		response.addContent(available.removeContent());
	}

}
