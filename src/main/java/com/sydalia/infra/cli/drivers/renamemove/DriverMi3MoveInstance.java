/*
 * Command-line driver that gathers the technology, instance name, instance server, settings file,
 * local flag and dependencies from the arguments and hands them with the user id to
 * Mi3MoveInstance, whose invoke does the work. The technology text is turned into a TechnologyCode
 * through the RegisteredProducts singleton before the mover is built.
 */
package com.sydalia.infra.cli.drivers.renamemove;

import com.sydalia.infra.cli.drivers.general.DriverRunThroughMainLocally;
import com.sydalia.infra.db.DbServer;
import com.sydalia.infra.renamemove.core.instance.mi3.Mi3MoveInstance;
import com.sydalia.infra.setup.core.product.RegisteredProducts;
import com.sydalia.infra.setup.core.types.TechnologyCode;
import com.sydalia.shared.exception.PssInternalException;

public class DriverMi3MoveInstance extends DriverRunThroughMainLocally {

	@Override
	protected void addValidArguments() throws PssInternalException {
		getArguments().addValidArgument("proxy-alias");
		getArguments().addValidArgument("technology");
		getArguments().addValidArgument("instance-name");
		getArguments().addValidArgument("instance-server-machine-name");
		getArguments().addValidArgument("settingsfile");
		getArguments().addValidArgument("dependencies");
		getArguments().addValidArgument("local");
	}

	@Override
	protected void doWorkOnMainJvm() throws PssInternalException {
		String technology = getArguments().getArgument("technology", true);
		String instanceName = getArguments().getArgument("instance-name", true);
		// The server is looked up from the instance-server-machine-name argument as a DbServer
		// object, with both flags passed false.
		DbServer instanceServer = getArguments().getServerByArgumentUsingProxyIfRequired("instance-server-machine-name", false, false);
		String outputFile = getArguments().getArgument("settingsfile", true);
		// The local flag arrives as text and is converted with Boolean.parseBoolean below, so any
		// value other than a case-insensitive "true", such as "yes" or "1", means false.
		String local = getArguments().getArgument("local", true);
		// Unlike the other values, dependencies is read with false as the second flag, and it is
		// passed to the mover as read.
		String depndencies = getArguments().getArgument("dependencies", false);
		TechnologyCode technologyCode = RegisteredProducts.getInstance().produceTechnology(technology);
		Mi3MoveInstance mover = new Mi3MoveInstance(technologyCode, instanceServer, instanceName, outputFile, depndencies, Boolean.parseBoolean(local), getUserId());
		mover.invoke();
	}

}
