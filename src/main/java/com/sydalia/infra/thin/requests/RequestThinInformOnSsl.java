package com.sydalia.infra.thin.requests;

import com.sydalia.infra.thin.core.server.ThinConnectedInstances;
import com.sydalia.shared.util.requests.InterfaceRequestXml;
import com.sydalia.shared.util.xml.XmlUtility;

import java.io.InputStream;

import org.jdom.Element;

/**
 * The informer's notice on the SSL listener: each proxy-instance-id (a translated id) gets its
 * settings again with its next package.
 */
public class RequestThinInformOnSsl implements InterfaceRequestXml{
	public static final String REQUEST_CODE = "informer-on-ssl";
	@Override
	public InputStream getReturnedStream() throws Throwable {
		return null;
	}

	@Override
	public void doWork(Element request, Element response) throws Throwable {
		for (Element id : XmlUtility.getChildren(request, "proxy-instance-id")) {
			ThinConnectedInstances.getInstance().inform(Integer.parseInt(id.getTextTrim()));
		}
	}

}
