/*
 * Handles the clear-cache request by asking CacheManager to clear the back-end cache; it writes
 * nothing to the response.
 */
package com.sydalia.infra.roles.requests.general;

import com.sydalia.infra.roles.core.CacheManager;
import com.sydalia.shared.util.requests.InterfaceRequestXml;

import java.io.InputStream;

import org.jdom.Element;

public class RequestClearCache implements InterfaceRequestXml {

	public static final String REQUEST_TYPE = "clear-cache";

	@Override
	public void doWork(Element request, Element response) throws Throwable {

		// clean back end cache
		CacheManager.clearCache(false, true, null);
	}

	@Override
	public InputStream getReturnedStream() throws Throwable {
		// No stream is returned.
		return null;
	}

}
