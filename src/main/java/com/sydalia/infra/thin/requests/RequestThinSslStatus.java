package com.sydalia.infra.thin.requests;

import com.sydalia.infra.thin.core.server.ThinServerListener;
import com.sydalia.shared.util.requests.InterfaceRequestXml;

import java.io.InputStream;

import org.jdom.Element;

/**
 * Answers whether this JVM's SSL listener has started, for the server setup that waits for it.
 */
public class RequestThinSslStatus implements InterfaceRequestXml{
	public static final String REQUEST_CODE = "get-ssl-status";
	@Override
	public InputStream getReturnedStream() throws Throwable {
		return null;
	}

	@Override
	public void doWork(Element request, Element response) throws Throwable {
		response.addContent(new Element("is-ssl-running").setText(Boolean.toString(ThinServerListener.isInitialized())));
	}

}
