/*
 * Streaming request that retrieves all stored licenses and prints them to the output; the request
 * element itself is not read.
 */
package com.sydalia.infra.license.requests;

import com.sydalia.infra.license.core.actions.LicensesRetriever;
import com.sydalia.shared.util.requests.InterfaceRequestStreaming;

import java.io.InputStream;
import java.io.PrintStream;

import org.jdom.Element;

/**
 * Lists every license retrieved from the database with its status.
 */
public class RequestRetrieveLicenses implements InterfaceRequestStreaming {

	public static final String REQUEST_TYPE = "retrieve-licenses";

	@Override
	public InputStream getReturnedStream() throws Exception {
		// Null because the listing is written directly in writeStreamingResult.
		return null;
	}

	@Override
	public void writeStreamingResult(Element request, PrintStream output) throws Throwable {
		LicensesRetriever.retrieveAllLicenses().listRetrievedLicenses(output);
	}

}
