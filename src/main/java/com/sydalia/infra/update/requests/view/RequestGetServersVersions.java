/*
 * Handles get-servers-versions. It builds a ServersVersions object, has it print into an in-memory
 * buffer in the request's UI language, and attaches the buffer's XML form to the response. The
 * current thread is marked through MainThread first.
 */
package com.sydalia.infra.update.requests.view;

import com.sydalia.infra.main.core.threads.MainThread;
import com.sydalia.infra.update.core.version.ServersVersions;
import com.sydalia.shared.util.requests.InterfaceRequestXml;
import com.sydalia.shared.util.streams.DynamicBufferPrintStream;
import com.sydalia.shared.util.ui.UiLanguage;

import java.io.InputStream;

import org.jdom.Element;

public class RequestGetServersVersions implements InterfaceRequestXml {

	public static final String REQUEST_CODE = "get-servers-versions";

	public RequestGetServersVersions() {
	}

	@Override
	public InputStream getReturnedStream() throws Throwable {
		return null;
	}

	@Override
	public void doWork(Element request, Element response) throws Throwable {
		MainThread.setMainThread(true);
		UiLanguage language = new UiLanguage(request);
		ServersVersions versions = new ServersVersions();
		DynamicBufferPrintStream out = new DynamicBufferPrintStream();
		versions.print(language, request, out.getPrint());
		// The buffer is converted only after print has returned, so the response carries
		// everything printed.
		response.addContent(out.toXml(false));
	}
}
