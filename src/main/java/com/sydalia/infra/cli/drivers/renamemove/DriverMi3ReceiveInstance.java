/*
 * Command-line driver that reads a settings file path, an installation CD path and a local flag,
 * converts the command-line parameters into SetupParameters through CliParameters, and passes all
 * of them with the user id to Mi3ReceiveInstance, whose invoke does the work.
 */
package com.sydalia.infra.cli.drivers.renamemove;

import com.sydalia.infra.cli.core.CliParameters;
import com.sydalia.infra.cli.drivers.general.DriverRunThroughMainLocally;
import com.sydalia.infra.renamemove.core.instance.mi3.Mi3ReceiveInstance;
import com.sydalia.infra.setup.core.parameter.SetupParameters;
import com.sydalia.shared.exception.PssInternalException;

public class DriverMi3ReceiveInstance extends DriverRunThroughMainLocally {

	@Override
	protected void addValidArguments() throws PssInternalException {
		getArguments().addValidArgument("settingsfile");
		getArguments().addValidArgument("installation-cd-path");
		getArguments().addValidArgument("parameter");
		getArguments().addValidArgument("local");
	}

	@Override
	protected void doWorkOnMainJvm() throws PssInternalException {
		String inputFile = getArguments().getArgument("settingsfile", true);
		// The CD path is read with false as the second flag, unlike the settings file and local
		// flag.
		String cdPath = getArguments().getArgument("installation-cd-path", false);
		// Here the local flag is read directly with getArgumentAsBoolean, not parsed from a string
		// as the Mi3 move driver does.
		boolean local = getArguments().getArgumentAsBoolean("local", true);
		SetupParameters parameters = new CliParameters(getArguments()).toSetupParameters();
		Mi3ReceiveInstance osMove = new Mi3ReceiveInstance(inputFile, cdPath, parameters, local, getUserId());
		osMove.invoke();
	}

}
