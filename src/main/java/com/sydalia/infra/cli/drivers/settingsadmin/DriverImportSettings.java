/*
 * Import counterpart of the export driver: on the main JVM it checks the main server, and
 * ImportFactory picks the importer for the dialog argument.
 */
package com.sydalia.infra.cli.drivers.settingsadmin;

import com.sydalia.infra.cli.drivers.general.DriverRunThroughMainLocally;
import com.sydalia.shared.exception.PssInternalException;
import com.sydalia.shared.util.main.MainInformation;

public class DriverImportSettings extends DriverRunThroughMainLocally 
{
	@Override
	protected void addValidArguments() throws PssInternalException 
	{
		//these are the arguments for this specific driver
		getArguments().addValidArgument("dialog");
		getArguments().addValidArgument("settingsfile");

		//add the basic arguments
		super.addValidArguments();
	}

	@Override
	protected void doWorkOnMainJvm() throws PssInternalException
	{
		MainInformation.verifyMainServer();
		ImportSettings importSettings = new ImportFactory().getDriver(getArguments());
		// The factory only creates the instance, so the arguments must be set before doImport,
		// which runs as the current user id.
		importSettings.setArguments(getArguments());
		importSettings.doImport(getUserId());
	}
}
