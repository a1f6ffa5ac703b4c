package com.sydalia.infra.tree.requests;

import com.sydalia.infra.tree.core.technology.InstancesAdditionalParameters;
import com.sydalia.shared.util.requests.InterfaceRequestStreaming;

import java.io.InputStream;
import java.io.PrintStream;

import org.jdom.Element;

/**
 * This request is responsible to refresh instances with add parameters of registered products.
 */
public class RequestClearCache implements InterfaceRequestStreaming {

	public static final String REQUEST_TYPE = "clear-cache";
	
	/**
	 * Only clears the instances additional-parameters cache so later tree requests reload it.
	 * Nothing is written to out.
	 */
	@Override
	public void writeStreamingResult(Element request, PrintStream out) throws Throwable {
		//clear cache of instances tree.
		InstancesAdditionalParameters.clearCache();
	}

	@Override
	public InputStream getReturnedStream() throws Throwable {
		// No stream is returned, so the request has no response body.
		return null;
	}

}
