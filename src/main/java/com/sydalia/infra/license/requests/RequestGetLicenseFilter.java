/*
 * Answers a column-list request. It reads the column name from the request's "column-name" child
 * and loads the licenses the request selects. Those licenses then write the filter values for that
 * column to the output, in the request's UI language.
 */
package com.sydalia.infra.license.requests;

import com.sydalia.infra.license.core.Licenses;
import com.sydalia.shared.util.requests.InterfaceRequestStreaming;
import com.sydalia.shared.util.ui.UiLanguage;

import java.io.InputStream;
import java.io.PrintStream;

import org.jdom.Element;

public class RequestGetLicenseFilter implements InterfaceRequestStreaming {
	public static final String REQUEST_TYPE = "get-column-list";
	
	@Override
	public void writeStreamingResult(Element request, PrintStream output) throws Throwable {
		String columnName = request.getChildText("column-name");
		Licenses licenses = Licenses.getAllByRequest(request);
		licenses.listFilter(request, output, columnName, new UiLanguage(request));	
	}

	@Override
	public InputStream getReturnedStream() throws Throwable {
		return null;
	}
}
