/*
 * Handles the prepare-from-cli XML request. It rebuilds an update manager from the request's
 * mandatory manager-data element and asks it to prepare for install. When that yields any action
 * items, it lists them into a timestamped XML file and returns the file's path in the response.
 */
package com.sydalia.infra.update.requests.internal;

import com.sydalia.infra.actionitem.core.ActionItems;
import com.sydalia.infra.main.core.threads.MainThread;
import com.sydalia.infra.update.core.UpdateManager;
import com.sydalia.shared.util.requests.InterfaceRequestXml;
import com.sydalia.shared.util.roles.core.UserPermissionsManager;
import com.sydalia.shared.util.time.EnhancedTime;
import com.sydalia.shared.util.xml.XMLUtility;

import java.io.InputStream;

import org.jdom.Element;

public class RequestPrepareFromCli implements InterfaceRequestXml {

	public static final String REQUEST_CODE = "prepare-from-cli";
	public static final String ACTION_ITEMS_FILE = "action-items-file";

	@Override
	public InputStream getReturnedStream() throws Throwable {
		return null;
	}

	@Override
	public void doWork(Element request, Element response) throws Throwable {
		// The current thread is marked through MainThread before the user and manager are built
		// from the request.
		MainThread.setMainThread(true);
		UserPermissionsManager user = new UserPermissionsManager(request);
		Element managerData = XMLUtility.getChildMandatory(request, "manager-data");
		UpdateManager manager = UpdateManager.getFromXml(managerData);
		ActionItems items = manager.prepareForInstall(null);
		// With zero items no file is written and no action-items-file element is added, so callers
		// must treat its absence as having nothing to act on.
		if (items.getSize() == 0) {
			return;
		}
		// The relative path joins a fixed folder, a fixed prefix and the current time formatted
		// for file names.
		String outputFile = "infra/cli2/output/" + "pre_update_action_items_" //
				+ new EnhancedTime().getTimeForFileName() + ".xml";
		items.list(outputFile, user);
		response.addContent(new Element(ACTION_ITEMS_FILE).setText(outputFile));
	}
}
