package com.sydalia.infra.sitemap.requests.startpoint;

import com.sydalia.infra.sitemap.core.StartPointRoot;
import com.sydalia.shared.util.requests.InterfaceRequestStreaming;

import java.io.InputStream;
import java.io.PrintStream;

import org.jdom.Element;

/**
 * Prints the instances of the start point (one environment, or all when env-id is empty or 0).
 */
public class RequestInstances implements InterfaceRequestStreaming
{
	public static final String REQUEST_TYPE = "get-instances";

	public void writeStreamingResult(Element request, PrintStream out) throws Throwable
	{
		StartPointRoot.load(request).getInstances(request).print(request, out);
	}

	public InputStream getReturnedStream() throws Throwable
	{
		return null;
	}
}
