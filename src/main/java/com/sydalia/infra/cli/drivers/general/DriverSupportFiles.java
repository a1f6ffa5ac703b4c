package com.sydalia.infra.cli.drivers.general;

import com.sydalia.infra.cli.CliLogger;
import com.sydalia.infra.db.DbServers;
import com.sydalia.infra.supportfiles.core.SupportManager;
import com.sydalia.shared.exception.PssInternalException;

/**
 * Collects the support files of the given servers (-servers a,b or -all-servers true) into one
 * zip, as the support dialog does. The focal servers of their nodes and the main server are
 * always added by SupportManager. Without a GUI a server that fails stops the run with its error.
 */
public class DriverSupportFiles extends DriverRunThroughMainLocally {
	@Override
	protected void addValidArguments() throws PssInternalException {
		getArguments().addValidArgument("mode");
		getArguments().addValidArgument("support-type");
		getArguments().addValidArgument("servers");
		getArguments().addValidArgument("all-servers");
		getArguments().addValidArgument("proxy-alias");
		getArguments().addValidArgument("output-file");
		super.addValidArguments();
	}

	@Override
	protected void doWorkOnMainJvm() throws PssInternalException {
		String mode = getArguments().getArgument("mode", true);
		// Without a support type the regular (products) support is collected.
		String supportType = getArguments().getArgument("support-type", false);
		DbServers servers = getArguments().getDbServers(false);
		String outputFile = getOutputFile("support", ".zip", false);

		SupportManager manager = new SupportManager(null, mode, supportType, servers, outputFile);
		String supportFile = manager.doWork();

		CliLogger.infoToScreen("support file " + supportFile + " was created");
	}
}
