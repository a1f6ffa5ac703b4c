/*
 * Lists the servers that relate to the chosen updates and prints them to an output file, after
 * checking update permissions for the user.
 */
package com.sydalia.infra.cli.drivers.update;

import com.sydalia.infra.update.core.Update;
import com.sydalia.infra.update.core.UpdateManager;
import com.sydalia.infra.update.core.server.ServersWithUpdates;
import com.sydalia.shared.exception.PssInternalException;
import com.sydalia.shared.util.ui.UiLanguage;

public class DriverUpdateGetServers extends DriverUpdateGetManagerForUpdates {

	@Override
	protected void doWorkOnMainJvm() throws PssInternalException {
		// Passes true where the install and prepare drivers pass false.
		Update.verifyPermissions(getUserId(), true);
		UpdateManager manager = getManager();
		ServersWithUpdates servers = manager.getServers();

		// "updates_servers" is the base name given to getOutputFile for the printed list.
		servers.print(getOutputFile("updates_servers"), UiLanguage.DEFAULT);
	}

}
