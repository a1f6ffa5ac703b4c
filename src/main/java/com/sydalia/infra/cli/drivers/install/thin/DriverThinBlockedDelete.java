package com.sydalia.infra.cli.drivers.install.thin;

import com.sydalia.infra.cli.CliLogger;
import com.sydalia.infra.cli.drivers.general.DriverRunThroughMainLocally;
import com.sydalia.infra.communication.services.CacheUpdate;
import com.sydalia.infra.db.DbBlockedIps;
import com.sydalia.infra.db.DbServer;
import com.sydalia.infra.db.DbServers;
import com.sydalia.shared.exception.PssInternalException;

/**
 * <pre>
 * This tool removes the specified IP address from the blocked list.  If successful,
 * an SSL update is also sent.
 * 
 * Arguments
 * ------------------
 * ip - IP address
 */

public class DriverThinBlockedDelete extends DriverRunThroughMainLocally {
	
	@Override
	protected void addValidArguments() throws PssInternalException {
		super.addValidArguments();
		getArguments().addValidArgument("ip");
	}

	@Override
	protected void doWorkOnMainJvm() throws PssInternalException {
		String ip = getArguments().getArgument("ip", true);
		// An unknown IP only produces a warning and does not stop the run.
		if (!DbBlockedIps.delete(ip)) {
			CliLogger.warnToScreen("IP " + ip + " not found");
		}
		// Every SSL listener is updated in every case, including when the IP was not found.
		DbServers sslServers = DbServers.loadAll(true, false).filterBySsl(true);
		for (DbServer sslServer : sslServers) {
			CliLogger.infoToScreen("update SSL listener " + sslServer.getName());
			CacheUpdate.updateListener(sslServer.getFullName(), sslServer.getPort(), null);
		}
	}
	
}
