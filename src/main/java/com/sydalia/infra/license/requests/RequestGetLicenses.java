/*
 * Streams the license list for a request: it loads the licenses the request selects and has them
 * write themselves to the output, with no separate returned stream.
 */
package com.sydalia.infra.license.requests;

import com.sydalia.infra.license.core.Licenses;
import com.sydalia.shared.util.requests.InterfaceRequestStreaming;

import java.io.InputStream;
import java.io.PrintStream;

import org.jdom.Element;

public class RequestGetLicenses implements InterfaceRequestStreaming{


	@Override
	public InputStream getReturnedStream() throws Exception {		
		return null;
	}

	@Override
	public void writeStreamingResult(Element request, PrintStream output)throws Throwable{
		Licenses licenses = Licenses.getAllByRequest(request);
		licenses.listLicenses(request,output);		
	}

}
