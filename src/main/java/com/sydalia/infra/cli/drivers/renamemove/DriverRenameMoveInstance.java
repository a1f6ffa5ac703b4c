/*
 * Command-line driver that reads the technology, instance name, instance server machine name,
 * installation CD path and proxy from the arguments, converts the command-line parameters through
 * CliParameters into SetupParameters, and hands them with the user id to RenameMoveInstance, whose
 * invoke does the work.
 */
package com.sydalia.infra.cli.drivers.renamemove;

import com.sydalia.infra.cli.core.CliParameters;
import com.sydalia.infra.cli.drivers.general.DriverRunThroughMainLocally;
import com.sydalia.infra.db.DbProxy;
import com.sydalia.infra.renamemove.core.instance.RenameMoveInstance;
import com.sydalia.infra.setup.core.parameter.SetupParameters;
import com.sydalia.infra.setup.core.product.RegisteredProducts;
import com.sydalia.infra.setup.core.types.TechnologyCode;
import com.sydalia.shared.exception.PssInternalException;

public class DriverRenameMoveInstance extends DriverRunThroughMainLocally {

	@Override
	protected void addValidArguments() throws PssInternalException {
		getArguments().addValidArgument("proxy-alias");
		getArguments().addValidArgument("technology");
		getArguments().addValidArgument("instance-name");
		getArguments().addValidArgument("instance-server-machine-name");
		getArguments().addValidArgument("installation-cd-path");
		getArguments().addValidArgument("parameter");
	}

	@Override
	protected void doWorkOnMainJvm() throws PssInternalException {
		String technology = getArguments().getArgument("technology", true);
		String instanceName = getArguments().getArgument("instance-name", true);
		// Unlike the Mi3 move driver, the instance server stays a machine-name string here and is
		// not looked up as a DbServer.
		String instanceServer = getArguments().getArgument("instance-server-machine-name", true);
		DbProxy dbProxy = getArguments().getProxy();
		String cdPath = getArguments().getArgument("installation-cd-path", true);
		SetupParameters parameters = new CliParameters(getArguments()).toSetupParameters();
		// The technology text is mapped to a TechnologyCode by the RegisteredProducts singleton,
		// so a failure there stops the run before RenameMoveInstance is built.
		TechnologyCode technologyCode = RegisteredProducts.getInstance().produceTechnology(technology);
		RenameMoveInstance renamer = new RenameMoveInstance(dbProxy, technologyCode, instanceServer, instanceName, cdPath, parameters, getUserId());
		renamer.invoke();
	}

}
