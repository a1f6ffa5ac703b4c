/*
 * Handles the in-informer-registration-update request by reloading the informer registration; the
 * request's content is not read, nothing is added to the response, and no stream is returned.
 */
package com.sydalia.infra.informer.requests;

import com.sydalia.infra.informer.core.InformerRegistration;
import com.sydalia.shared.util.requests.InterfaceRequestXml;

import java.io.InputStream;

import org.jdom.Element;

/**
 * Reloads the informer registration from the registry after it changed.
 */
public class RequestInformerRegistrationUpdate implements InterfaceRequestXml {

	public static final String REQUEST_TYPE = "in-informer-registration-update";

	@Override
	public void doWork(Element request, Element response) throws Throwable {
		InformerRegistration.reloadInstance();
	}

	@Override
	public InputStream getReturnedStream() throws Throwable {
		return null;
	}
}
