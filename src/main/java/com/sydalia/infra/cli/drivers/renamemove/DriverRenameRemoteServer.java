/*
 * Command-line driver that renames a server record in the database. It looks up the old server,
 * refuses with an error if a server with the new name already exists under the same proxy or if
 * RegisteredProductInfrastructure.containsListener reports a listener on the old server, and
 * otherwise sets the new name and calls update.
 */
package com.sydalia.infra.cli.drivers.renamemove;

import com.sydalia.infra.cli.drivers.general.DriverRunThroughMainLocally;
import com.sydalia.infra.db.DbServer;
import com.sydalia.infra.setup.components.RegisteredProductInfrastructure;
import com.sydalia.shared.exception.InfraException;
import com.sydalia.shared.exception.PssInternalException;
import com.sydalia.shared.util.string.EnhancedString;

public class DriverRenameRemoteServer extends DriverRunThroughMainLocally {

	@Override
	protected void addValidArguments() throws PssInternalException {
		getArguments().addValidArgument("proxy-alias");
		getArguments().addValidArgument("old-name");
		getArguments().addValidArgument("new-name");
	}

	@Override
	protected void doWorkOnMainJvm() throws PssInternalException {
		// The new name goes through EnhancedString.lower once, and that same value is used for
		// both the clash check and the rename.
		String newName = EnhancedString.lower(getArguments().getArgument("new-name", true));
		DbServer oldServer = getArguments().getServerByArgumentUsingProxyIfRequired("old-name", false, false);
		// The clash check looks only under the old server's proxy; a non-null result means the
		// name is taken and error 17944 is thrown.
		DbServer newServer = DbServer.loadByProxyAndName(oldServer.getProxy(), newName, true, false);
		if (newServer != null) {
			InfraException e = new InfraException(null, "new server name already exists");
			e.setErrorNumber(17944);
			e.setParameter("server", newName);
			throw e;
		}
		// Error 17945 is thrown for servers where a listener is found, so only servers without one
		// reach the rename below.
		if (RegisteredProductInfrastructure.containsListener(oldServer, true)) {
			InfraException e = new InfraException(null, "server is not remote");
			e.setErrorNumber(17945);
			e.setParameter("server", oldServer.getName());
			throw e;
		}
		// The rename changes only the name on the loaded record and is saved by update.
		oldServer.setName(newName);
		oldServer.update();
	}

}
