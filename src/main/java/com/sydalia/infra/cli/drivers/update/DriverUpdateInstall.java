/*
 * Installs the chosen updates on the chosen servers and reports any post-update action items.
 * Permissions are checked first. The parallel notification is switched on around the install and
 * switched off again in a finally block.
 */
package com.sydalia.infra.cli.drivers.update;

import com.sydalia.infra.actionitem.core.ActionItems;
import com.sydalia.infra.cli.CliLogger;
import com.sydalia.infra.update.core.Update;
import com.sydalia.infra.update.core.UpdateManager;
import com.sydalia.shared.exception.PssInternalException;

public class DriverUpdateInstall extends DriverUpdateGetManagerAndSetServers {

	@Override
	protected void doWorkOnMainJvm() throws PssInternalException {
		Update.verifyPermissions(getUserId(), false);
		UpdateManager manager = getManager();
		// Paired with the call in the finally block, so the notification is switched off even when
		// install throws.
		manager.parallelNotify(null, true);
		try {
			ActionItems items = manager.install(null);

			// An empty result only prints a message; otherwise the items are listed to an output
			// file named from "post_update_action_items".
			if (items.getSize() == 0) {
				CliLogger.infoToScreen("No post action items required");
			} else {
				CliLogger.infoToScreen("Post-update action items produced");
				items.list(getOutputFile("post_update_action_items"), getUserManager());
			}
		} finally {
			manager.parallelNotify(null, false);
		}

	}

}
