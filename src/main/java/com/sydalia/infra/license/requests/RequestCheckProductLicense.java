/*
 * Streaming request that validates a product license described by the request element and prints
 * the outcome to the output stream.
 */
package com.sydalia.infra.license.requests;

import com.sydalia.infra.license.core.actions.ProductLicenseValidator;
import com.sydalia.shared.util.requests.InterfaceRequestStreaming;

import java.io.InputStream;
import java.io.PrintStream;

import org.jdom.Element;

/**
 * Validates the license of the product named in the request and lists the result.
 */
public class RequestCheckProductLicense implements InterfaceRequestStreaming {

	public static final String REQUEST_TYPE = "check-product-license";

	@Override
	public InputStream getReturnedStream() throws Exception {
		// Null: the result goes out through writeStreamingResult instead of a returned stream.
		return null;
	}

	@Override
	public void writeStreamingResult(Element request, PrintStream output) throws Throwable {
		ProductLicenseValidator.validateByRequest(request).listValidationResult(output);
	}

}
