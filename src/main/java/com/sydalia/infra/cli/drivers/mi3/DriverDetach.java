/*
 * Detaches the node named by the required alias by running a non-forced Detach action on the main
 * JVM, and prints a notice when that action produced action items; like attaching, it requires the
 * install-administration permission.
 */
package com.sydalia.infra.cli.drivers.mi3;

import com.sydalia.infra.actionitem.core.ActionItems;
import com.sydalia.infra.cli.CliLogger;
import com.sydalia.infra.cli.drivers.general.DriverRunThroughMainLocally;
import com.sydalia.infra.main.core.attach.Detach;
import com.sydalia.shared.exception.PssInternalException;
import com.sydalia.shared.util.roles.core.UserPermissionsManager;
import com.sydalia.shared.util.roles.core.permissions.Permission;

public class DriverDetach extends DriverRunThroughMainLocally {

	protected void addValidArguments() throws PssInternalException {
		super.addValidArguments();
		getArguments().addValidArgument("alias");
	}
	
	protected void doWorkOnMainJvm() throws PssInternalException {
		String alias = getArguments().getArgument("alias", true);
		// The third argument is false here; the forced variant of this command passes true
		// instead.
		ActionItems items = new Detach(alias, null, false).invoke();
		if (items.getSize() > 0) {
			CliLogger.infoActionItemsWereIssued();
		}
	}

	protected Permission getRequiredPermission() throws PssInternalException {
		return UserPermissionsManager.ADMINISTRATE_INSTALL;
	}

}
