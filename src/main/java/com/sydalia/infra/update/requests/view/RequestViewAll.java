/*
 * Streams the view-all listing. Once permissions are verified, the list of all server and update
 * pairs held by the KnownUpdates singleton is printed to the output in the request's UI language.
 */
package com.sydalia.infra.update.requests.view;

import com.sydalia.infra.update.core.Update;
import com.sydalia.infra.update.core.load.KnownUpdates;
import com.sydalia.infra.update.core.server.ServerUpdatePairList;
import com.sydalia.shared.exception.PssInternalException;
import com.sydalia.shared.util.requests.InterfaceRequestStreaming;
import com.sydalia.shared.util.ui.UiLanguage;

import java.io.InputStream;
import java.io.PrintStream;

import org.jdom.Element;

public class RequestViewAll implements InterfaceRequestStreaming {
	
	public static final String REQUEST_CODE = "view-all";

	@Override
	public void writeStreamingResult(Element request, PrintStream output) throws PssInternalException {
		Update.verifyPermissions(request, true);
		UiLanguage language = new UiLanguage(request);
		ServerUpdatePairList list = KnownUpdates.getInstance().getAllApplies();
		// The request element itself is handed to print along with the language and the stream.
		list.print(language, request, output);
	}
	
	@Override
	public InputStream getReturnedStream() throws Throwable {
		return null;
	}
	
}
