/*
 * Forces the detach of the node with the given alias by running Detach with true as its third
 * argument on the main JVM. Unlike the plain detach command, it ignores the returned action items
 * and prints no notice.
 */
package com.sydalia.infra.cli.drivers.mi3;

import com.sydalia.infra.cli.drivers.general.DriverRunThroughMainLocally;
import com.sydalia.infra.main.core.attach.Detach;
import com.sydalia.shared.exception.PssInternalException;
import com.sydalia.shared.util.roles.core.UserPermissionsManager;
import com.sydalia.shared.util.roles.core.permissions.Permission;

public class DriverForcedDetachOnMain extends DriverRunThroughMainLocally {

	protected void addValidArguments() throws PssInternalException {
		super.addValidArguments();
		getArguments().addValidArgument("alias");
	}
	
	protected void doWorkOnMainJvm() throws PssInternalException {
		String alias = getArguments().getArgument("alias", true);
		new Detach(alias, null, true).invoke();
	}

	protected Permission getRequiredPermission() throws PssInternalException {
		return UserPermissionsManager.ADMINISTRATE_INSTALL;
	}

}
