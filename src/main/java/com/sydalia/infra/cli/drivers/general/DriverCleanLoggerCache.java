/*
 * Deletes every file in a server's c-logger cache directory. The server is resolved from the
 * server argument, and proxy-alias can select the proxy. The driver sends a registry sync request
 * to that server's proxy, then lists and deletes the files through a FilesHandler bound to the
 * server. Authentication and permission checks are both off.
 */
package com.sydalia.infra.cli.drivers.general;

import com.sydalia.infra.cli.CliLogger;
import com.sydalia.infra.cli.drivers.ScriptDriver;
import com.sydalia.infra.db.DbServer;
import com.sydalia.infra.registry.sync.RegistryProxySync;
import com.sydalia.shared.exception.PssInternalException;
import com.sydalia.shared.util.files.FilesHandler;

import java.util.Set;

public class DriverCleanLoggerCache extends ScriptDriver {

	@Override
	protected boolean isPermissionsCheckRequired() throws PssInternalException {
		return false;
	}

	@Override
	protected boolean isAuthenticationRequired() throws PssInternalException {
		return false;
	}

	@Override
	public void doWork() throws PssInternalException {
		DbServer dbServer = getArguments().getServerByArgumentUsingProxyIfRequired(true, false);
		// The sync request goes to the server's own proxy id before any file is listed.
		new RegistryProxySync(dbServer.getProxy().getId()).sendRequestToProxy();
		FilesHandler filesHandler = new FilesHandler(dbServer);
		// Only the keys of the returned file map are used, and each name is joined to the same
		// directory path again when deleting.
		Set<String> filesNames = filesHandler.listFiles("./infra/logger/c-logger/cache").getFiles().keySet();
		for(String fileName: filesNames) {
			try {
				filesHandler.deleteFile("./infra/logger/c-logger/cache/" + fileName);
			} catch(Exception x) {
				CliLogger.warnToScreen("failed removing cache file " + fileName);
			}
		}		
	}
	
	@Override
	protected void addValidArguments() throws PssInternalException {
		getArguments().addValidArgument("server");
		getArguments().addValidArgument("proxy-alias");
		super.addValidArguments();
	}

}
