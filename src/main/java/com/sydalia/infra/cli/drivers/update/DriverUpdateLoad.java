/*
 * Loads updates from a zip file named by the required "zip-file" argument into the local system.
 */
package com.sydalia.infra.cli.drivers.update;

import com.sydalia.infra.cli.drivers.general.DriverRunThroughMainLocally;
import com.sydalia.infra.update.core.load.UpdateLocalLoader;
import com.sydalia.shared.exception.PssInternalException;

public class DriverUpdateLoad extends DriverRunThroughMainLocally {

	@Override
	protected void addValidArguments() throws PssInternalException {
		getArguments().addValidArgument("zip-file");
	}

	@Override
	protected void doWorkOnMainJvm() throws PssInternalException {
		String zipName = getArguments().getArgument("zip-file", true);

		new UpdateLocalLoader(null).loadUpdatesZip(zipName);
	}

}
