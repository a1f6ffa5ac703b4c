/*
 * Command-line driver that builds SetupParameters from the parameter arguments through
 * ScriptDriver.getSetupParameters, prints UI message 17931, and then runs MovePwDb with those
 * parameters and the user id. It requires the ADMINISTRATE_INSTALL permission.
 */
package com.sydalia.infra.cli.drivers.renamemove;

import com.sydalia.infra.cli.CliLogger;
import com.sydalia.infra.cli.drivers.ScriptDriver;
import com.sydalia.infra.cli.drivers.general.DriverRunThroughMainLocally;
import com.sydalia.infra.renamemove.MovePwDb;
import com.sydalia.infra.setup.core.parameter.SetupParameters;
import com.sydalia.shared.exception.PssInternalException;
import com.sydalia.shared.util.roles.core.UserPermissionsManager;
import com.sydalia.shared.util.roles.core.permissions.Permission;
import com.sydalia.shared.util.ui.UiMessage;

public class DriverMovePwDb extends DriverRunThroughMainLocally {

	@Override
	protected void addValidArguments() throws PssInternalException {
		getArguments().addValidArgument("parameter");
	}
	
	@Override
	protected void doWorkOnMainJvm() throws PssInternalException {
		SetupParameters updated = ScriptDriver.getSetupParameters(getArguments());
		UiMessage message = new UiMessage(17931);
		// The message is printed before the mover is created, so it appears even if invoke then
		// fails.
		CliLogger.infoToScreen(message.getText());
		MovePwDb mover = new MovePwDb(updated, getUserId());
		mover.invoke();
	}
	
	@Override
	protected Permission getRequiredPermission() throws PssInternalException {
		return UserPermissionsManager.ADMINISTRATE_INSTALL;
	}

}
