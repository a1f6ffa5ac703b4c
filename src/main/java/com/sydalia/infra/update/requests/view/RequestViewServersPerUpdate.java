/*
 * Streams the server and update pairs, with installation details, for one id taken from the
 * mandatory update-id element. An id that begins with _base_ names a base version and is served
 * from ServersVersions. Any other id is parsed as an UpdateId, and the loaded update supplies its
 * servers.
 */
package com.sydalia.infra.update.requests.view;

import com.sydalia.infra.update.core.Update;
import com.sydalia.infra.update.core.UpdateId;
import com.sydalia.infra.update.core.load.UpdateLoader;
import com.sydalia.infra.update.core.server.ServerUpdatePairList;
import com.sydalia.infra.update.core.version.ServersVersions;
import com.sydalia.shared.exception.PssInternalException;
import com.sydalia.shared.util.requests.InterfaceRequestStreaming;
import com.sydalia.shared.util.ui.UiLanguage;
import com.sydalia.shared.util.xml.XMLUtility;

import java.io.InputStream;
import java.io.PrintStream;

import org.jdom.Element;

public class RequestViewServersPerUpdate implements InterfaceRequestStreaming {

	public static final String REQUEST_CODE = "updates-view-per-server";
	public static final String UPDATE_ID = "update-id";
	
	@Override
	public void writeStreamingResult(Element request, PrintStream output) throws PssInternalException {
		Update.verifyPermissions(request, true);
		UiLanguage language = new UiLanguage(request);
		String id = XMLUtility.getChildTextMandatory(request, UPDATE_ID);
		ServerUpdatePairList list;
		if (id.startsWith("_base_")) {
			// The prefix is cut off and the rest is taken as the version, so _base_7.2 gives 7.2.
			String version = id.substring("_base_".length());
			list = new ServersVersions(false).getServerUpdatePairs(version);
		}else {
			// Any id without the prefix must parse as an UpdateId and resolve to a loadable
			// update.
			UpdateId updateId = new UpdateId(id);
			Update update = UpdateLoader.loadUpdate(updateId);
			list = update.getServersPerUpdate(null); 
		}
		// Details are filled on both branches before printing, so print sees complete entries
		// either way.
		list.fillInstallationsDetails();
		list.print(language, request, output);
	}
	
	@Override
	public InputStream getReturnedStream() throws Throwable { 
		return null;
	}
}
