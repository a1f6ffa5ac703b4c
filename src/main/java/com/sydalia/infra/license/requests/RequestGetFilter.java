/*
 * Abstract base for streaming requests that work on the licenses a request selects; it returns no
 * separate stream and loads those licenses through Licenses.getAllByRequest.
 */
package com.sydalia.infra.license.requests;

import com.sydalia.infra.license.core.Licenses;
import com.sydalia.shared.util.requests.InterfaceRequestStreaming;

import java.io.InputStream;

import org.jdom.Element;

public abstract class RequestGetFilter implements InterfaceRequestStreaming {

	@Override
	public InputStream getReturnedStream() throws Exception {
		return null;
	}
	
	public Licenses getLicenses(Element request) throws Exception {
		return Licenses.getAllByRequest(request);
	}

	
}
