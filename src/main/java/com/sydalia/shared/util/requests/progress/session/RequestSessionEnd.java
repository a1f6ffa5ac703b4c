/*
 * Ends the session named by a request, reachable both as an XML request and as a streaming
 * request. Each path calls killSession, which finds the session through GuiApi.getSession and
 * destroys it.
 */
package com.sydalia.shared.util.requests.progress.session;

import com.sydalia.shared.exception.InfraException;
import com.sydalia.shared.util.requests.InterfaceRequestStreaming;
import com.sydalia.shared.util.requests.InterfaceRequestXml;
import com.sydalia.shared.util.requests.progress.GuiApi;
import com.sydalia.shared.util.session.Session;

import java.io.InputStream;
import java.io.PrintStream;

import org.jdom.Element;

public class RequestSessionEnd implements InterfaceRequestXml, InterfaceRequestStreaming {

	public static final String REQUEST_CODE = "__session_end";

	@Override
	public void doWork(Element request, Element response) throws Throwable {
		killSession(request);
	}

	@Override
	public InputStream getReturnedStream() throws Exception {
		return null;
	}

	@Override
	public void writeStreamingResult(Element request, PrintStream output) throws Throwable {
		// Nothing is written to the output; the streaming result is only the side effect of
		// destroying the session.
		killSession(request);
	}

	private void killSession(Element request) throws Throwable {
		// An InfraException from either the lookup or destroy is swallowed; any other throwable
		// still propagates.
		try {
			Session s = GuiApi.getSession(request);
			s.destroy();
		} catch (InfraException e) {
			// session is already gone, nothing to end
		}
	}
}
