/*
 * Loads the start-point root for the request and prints its environments to the output stream.
 * getReturnedStream returns null, so the whole result goes out through writeStreamingResult.
 */
package com.sydalia.infra.sitemap.requests.startpoint;

import com.sydalia.infra.sitemap.core.Environments;
import com.sydalia.infra.sitemap.core.StartPointRoot;
import com.sydalia.shared.util.requests.InterfaceRequestStreaming;

import java.io.InputStream;
import java.io.PrintStream;

import org.jdom.Element;

public class RequestEnvironments implements InterfaceRequestStreaming
{

	public static final String REQUEST_TYPE = "get-environments";
	
	public void writeStreamingResult(Element request, PrintStream out) throws Throwable 
	{
		StartPointRoot spRoot = StartPointRoot.load(request);
		Environments envs = spRoot.getEnvironments();
		
		envs.print(request, out, true, true);

	}

	public InputStream getReturnedStream() throws Throwable 
	{
		return null;
	}

}
