package com.sydalia.infra.sitemap.requests.startpoint;

import com.sydalia.infra.sitemap.core.StartPointRoot;
import com.sydalia.shared.util.requests.InterfaceRequestStreaming;

import java.io.InputStream;
import java.io.PrintStream;

import org.jdom.Element;

/**
 * Prints the distinct values of the column named in column-name over the start point's instances.
 */
public class RequestInstancesFilterColumn implements InterfaceRequestStreaming
{
	public static final String REQUEST_TYPE = "get-instances-filter-list";

	public void writeStreamingResult(Element request, PrintStream out) throws Throwable
	{
		StartPointRoot.load(request).getInstances(request).print(request, out);
	}

	public InputStream getReturnedStream() throws Throwable
	{
		return null;
	}
}
