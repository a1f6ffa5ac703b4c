/*
 * Streaming request that writes the agents snapshot straight to the output stream instead of
 * returning a stream.
 */
package com.sydalia.infra.license.requests;

import com.sydalia.infra.license.core.actions.snapshot.AgentsSnapshot;
import com.sydalia.shared.util.requests.InterfaceRequestStreaming;

import java.io.InputStream;
import java.io.PrintStream;

import org.jdom.Element;

/**
 * Lists the agents installed now, as counted for licensing.
 */
public class RequestAgentsSnapshot implements InterfaceRequestStreaming {

	public static final String REQUEST_TYPE = "agents-snapshot";

	@Override
	public InputStream getReturnedStream() throws Exception {
		// Null because the result is written in writeStreamingResult instead of being handed back
		// as a stream.
		return null;
	}

	@Override
	public void writeStreamingResult(Element request, PrintStream output) throws Throwable {
		AgentsSnapshot.getAgentsSnapshot().listAgentsSnapshot(output);
	}

}
