/*
 * Extends the update manager built by the parent with an installation CD path and a server
 * selection taken from the arguments. Subclasses call getManager to get a manager ready to prepare
 * or install on those servers.
 */
package com.sydalia.infra.cli.drivers.update;

import com.sydalia.infra.db.DbServers;
import com.sydalia.infra.update.core.UpdateManager;
import com.sydalia.shared.exception.PssInternalException;

public abstract class DriverUpdateGetManagerAndSetServers extends DriverUpdateGetManagerForUpdates {

	@Override
	protected void addValidArguments() throws PssInternalException {
		// The parent's update arguments are registered first, then the server and CD arguments.
		super.addValidArguments();
		getArguments().addValidArgument("proxy-alias");
		getArguments().addValidArgument("servers");
		getArguments().addValidArgument("all-servers");
		getArguments().addValidArgument("installation-cd-path");
	}

	@Override
	protected UpdateManager getManager() throws PssInternalException {
		String cdPath = getArguments().getArgument("installation-cd-path", false);
		DbServers dbServers = getArguments().getDbServers(true);
		UpdateManager manager = super.getManager();
		manager.setCdPath(cdPath);

		// With no servers from the arguments, only getServers is called and its return value is
		// not kept here.
		if (dbServers == null) {
			manager.getServers();
		} else {
			// The selection is cleared before the listed servers are selected, so servers from any
			// earlier selection do not stay selected.
			manager.setServersClearAllSelection();
			manager.setServersChangeSelection(null, dbServers, true);
		}
		return manager;
	}

}
