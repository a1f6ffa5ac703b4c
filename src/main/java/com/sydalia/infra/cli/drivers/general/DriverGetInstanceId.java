/*
 * Prints the proxy-side id of a database instance given its server, technology and instance name.
 * The lookup runs in the main JVM. A live instance is tried first: its main id is translated
 * through the server's proxy and reported as installed. If there is no live instance, a main id is
 * searched for with deleted rows included, and a deleted translation of that id is reported as
 * deleted. If neither path finds anything, an "instance not located" error is thrown.
 */
package com.sydalia.infra.cli.drivers.general;

import com.sydalia.infra.cli.CliLogger;
import com.sydalia.infra.cli.core.Arguments;
import com.sydalia.infra.db.DbInstance;
import com.sydalia.infra.db.DbProxyTranslatedId;
import com.sydalia.infra.db.DbServer;
import com.sydalia.infra.setup.core.product.RegisteredProducts;
import com.sydalia.infra.setup.core.types.TechnologyCode;
import com.sydalia.shared.exception.InfraException;
import com.sydalia.shared.exception.PssInternalException;

public class DriverGetInstanceId extends DriverRunThroughMainLocally {

	@Override
	protected void addValidArguments() throws PssInternalException	{
		Arguments arguments = getArguments();
		getArguments().addValidArgument("proxy-alias");
		arguments.addValidArgument("server");
		arguments.addValidArgument("technology");
		arguments.addValidArgument("instance-name");
		super.addValidArguments();
	}
	
	@Override
	protected void doWorkOnMainJvm() throws PssInternalException {
		Arguments arguments = getArguments();
		// The server comes from the server argument, and proxy-alias can choose the proxy.
		DbServer server = arguments.getServerByArgumentUsingProxyIfRequired(false, true);
		String technology = arguments.getArgument("technology", true);
		String instanceName = arguments.getArgument("instance-name", true);
		// The technology text is turned into a TechnologyCode by the registered products, and that
		// code keys both instance lookups.
		TechnologyCode technologyCode = RegisteredProducts.getInstance().produceTechnology(technology);
		doWork(server, technologyCode, instanceName);
	}	
	
	private void doWork(DbServer server, TechnologyCode technologyCode, String instanceName) throws PssInternalException {
		DbInstance dbInstance = DbInstance.loadByServerTechnologyAndName(server, technologyCode, instanceName, true, false);
		if(dbInstance != null) {
			// The translation table is keyed by entity kind, and the simple class name
			// "DbInstance" serves as that key.
			DbProxyTranslatedId translation = DbProxyTranslatedId.loadByProxyAndMainId(server.getProxy(), dbInstance.getId(), DbInstance.class.getSimpleName(), true);
			CliLogger.infoToScreen("Instance id " + translation.getIdProxy() + " is installed");
			return;
		}
		// This fallback runs only when no live instance matched, and it searches deleted instances
		// by name, server name and technology.
		Integer mainId = DbInstance.getIncludingDeleted(instanceName, server.getName(), technologyCode);
		if(mainId != null) {
			DbProxyTranslatedId translation = DbProxyTranslatedId.loadOnlyDeletedByMainId(mainId, DbInstance.class.getSimpleName(), false);
			// A null here means no deleted translation exists, so control falls through to the
			// error below.
			if(translation != null) {
				CliLogger.infoToScreen("Instance id " + translation.getIdProxy() + " is deleted");
				return;
			}
		}
		throw new InfraException(null, "instance not located");
	}
}
