package com.sydalia.infra.informer.requests;

import com.sydalia.infra.informer.core.InformerJob;
import com.sydalia.shared.util.requests.InterfaceRequestXml;

import java.io.InputStream;

import org.jdom.Element;

/**
 * Informs the agents registered for the source agent and work mode named in the request.
 */
public class RequestInformer implements InterfaceRequestXml {

	public static final String REQUEST_TYPE = "in-informer";

	@Override
	public void doWork(Element request, Element response) throws Throwable {
		new InformerJob(request).inform();
	}

	@Override
	public InputStream getReturnedStream() throws Throwable {
		return null;
	}
}
