/*
 * Reports a parallel session to ParallelSessions: each request sends an update for its session id
 * with a null action, unlike parallel-end, which sends SESSION_END. Nothing is added to the
 * response.
 */
package com.sydalia.infra.setup.requests.parallel;

import com.sydalia.infra.setup.core.parallel.ParallelRequest;
import com.sydalia.infra.setup.core.parallel.ParallelSessions;
import com.sydalia.shared.util.requests.InterfaceRequestXml;

import java.io.InputStream;

import org.jdom.Element;

public class RequestParallelPing implements InterfaceRequestXml
{

	// constants
	// ---------
	public final static String REQUEST_TYPE = "parallel-ping";

	// InterfaceRequestXml implementation
	// ---------------------------------------------------------
	@Override
	public void doWork(Element request, Element response) throws Throwable
	{
		// A missing session-id element gives null here, which is passed on unchanged.
		String sessionId = request.getChildText("session-id");
		ParallelRequest information = new ParallelRequest(sessionId, null);
		ParallelSessions.getInstance().update(information);
	}

	@Override
	public InputStream getReturnedStream() throws Throwable
	{
		return null;
	}

}
