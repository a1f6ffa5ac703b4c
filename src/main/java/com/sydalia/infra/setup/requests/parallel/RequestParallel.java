package com.sydalia.infra.setup.requests.parallel;

import com.sydalia.infra.setup.core.parallel.ParallelRequest;
import com.sydalia.infra.setup.core.parallel.ParallelSessions;
import com.sydalia.shared.util.requests.InterfaceRequestXml;

import java.io.InputStream;

import org.jdom.Element;

/**
 * Records in the main server's parallel-setup registry a notification that ParallelNotifier sent
 * from another JVM.
 */
public class RequestParallel implements InterfaceRequestXml
{
	public final static String REQUEST_TYPE = "parallel";

	@Override
	public void doWork(Element request, Element response) throws Throwable
	{
		ParallelSessions.getInstance().update(new ParallelRequest(request));
	}

	@Override
	public InputStream getReturnedStream() throws Throwable
	{
		return null;
	}
}
