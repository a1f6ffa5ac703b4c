/*
 * Streams the updates combo for get-updates-combo requests. After the permission check, it takes
 * the UpdatesCombo from the KnownUpdates singleton and prints it straight to the output stream in
 * the request's UI language.
 */
package com.sydalia.infra.update.requests.view;

import com.sydalia.infra.update.core.Update;
import com.sydalia.infra.update.core.UpdatesCombo;
import com.sydalia.infra.update.core.load.KnownUpdates;
import com.sydalia.shared.exception.PssInternalException;
import com.sydalia.shared.util.requests.InterfaceRequestStreaming;
import com.sydalia.shared.util.ui.UiLanguage;

import java.io.InputStream;
import java.io.PrintStream;

import org.jdom.Element;

public class RequestGetUpdatesCombo implements InterfaceRequestStreaming {

	public static final String REQUEST_CODE = "get-updates-combo";

	@Override
	public void writeStreamingResult(Element request, PrintStream output) throws PssInternalException {
		// Permissions are verified before any update data is read or written.
		Update.verifyPermissions(request, true);
		UiLanguage language = new UiLanguage(request);
		UpdatesCombo list = KnownUpdates.getInstance().getUpdatesCombo();
		list.print(language, output);
	}

	@Override
	public InputStream getReturnedStream() throws Throwable {
		return null;
	}
}
