/*
 * Command-line driver that exports one dialog's settings to a file while running on the main JVM.
 * It first checks the main server, then lets ExportFactory choose the exporter for the dialog
 * argument.
 */
package com.sydalia.infra.cli.drivers.settingsadmin;

import com.sydalia.infra.cli.drivers.general.DriverRunThroughMainLocally;
import com.sydalia.shared.exception.PssInternalException;
import com.sydalia.shared.util.main.MainInformation;

public class DriverExportSettings extends DriverRunThroughMainLocally 
{
	@Override
	protected void doWorkOnMainJvm() throws PssInternalException
	{
		MainInformation.verifyMainServer();

		ExportSettings exportSettings = new ExportFactory().getDriver(getArguments());

		// The exporter must get the arguments before doExport, since doExport reads settingsfile
		// from them.
		exportSettings.setArguments(getArguments());
		exportSettings.doExport();
	}

	@Override
	protected void addValidArguments() throws PssInternalException 
	{
		//these are the arguments for this specific driver
		getArguments().addValidArgument("dialog");
		getArguments().addValidArgument("settingsfile");

		//add the basic arguments
		super.addValidArguments();
	}
}
