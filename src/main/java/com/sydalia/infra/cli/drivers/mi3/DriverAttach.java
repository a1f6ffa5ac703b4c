/*
 * Attaches a server as a node from the command line. It reads the server, folder, port, optional
 * alias, relay flags and proxy credentials, then hands them to an Attach action. When that action
 * issues action items, it prints a notice. addValidArguments declares the accepted names before
 * doWorkOnMainJvm reads them, and running the command requires the install-administration
 * permission.
 */
package com.sydalia.infra.cli.drivers.mi3;

import com.sydalia.infra.actionitem.core.ActionItems;
import com.sydalia.infra.cli.CliLogger;
import com.sydalia.infra.cli.drivers.general.DriverRunThroughMainLocally;
import com.sydalia.infra.main.core.attach.Attach;
import com.sydalia.shared.exception.PssInternalException;
import com.sydalia.shared.util.encryption.I3Encrypt;
import com.sydalia.shared.util.roles.core.UserPermissionsManager;
import com.sydalia.shared.util.roles.core.permissions.Permission;

public class DriverAttach extends DriverRunThroughMainLocally {

	/**
	 * Calls the parent first so its own arguments stay accepted alongside the nine added here.
	 */
	protected void addValidArguments() throws PssInternalException {
		super.addValidArguments();
		getArguments().addValidArgument("server");
		getArguments().addValidArgument("folder");
		getArguments().addValidArgument("port");
		getArguments().addValidArgument("alias");
		getArguments().addValidArgument("proxy-user");
		getArguments().addValidArgument("proxy-encrypted-password");
		getArguments().addValidArgument("proxy-clear-password");
		getArguments().addValidArgument("relay-to-servers");
		getArguments().addValidArgument("relay-to-focalpoint");
	}
	
	protected void doWorkOnMainJvm() throws PssInternalException {
		String folder = getArguments().getArgument("folder", true);
		String name = getArguments().getArgument("server", true);
		int port = getArguments().getArgumentAsInteger("port", true);
		String alias = getArguments().getArgument("alias", false);
		// relay-to-focalpoint falls back to false when absent, while relay-to-servers stays a
		// Boolean object with no default applied here.
		boolean relayToMain = getArguments().getArgumentAsBooleanWithDefault("relay-to-focalpoint", false);
		Boolean relayToServers = getArguments().getArgumentAsBoolean("relay-to-servers", false);
		String proxyUser = getArguments().getArgument("proxy-user", true);
		String proxyEncryptedPassword = getArguments().getArgument("proxy-encrypted-password", false);
		// Either password form is enough: a clear password is encrypted with I3Encrypt, so Attach
		// receives the encrypted form in both cases.
		if (proxyEncryptedPassword == null) {
			String proxyClearPassword = getArguments().getArgument("proxy-clear-password", true);
			proxyEncryptedPassword = new I3Encrypt().encrypt(proxyClearPassword);
		}
		
		ActionItems items = new Attach(null, name, port, alias, folder, proxyUser, proxyEncryptedPassword, false, relayToMain, relayToServers).invoke(false);
		// An empty item list prints nothing.
		if (items.getSize() > 0) {
			CliLogger.infoActionItemsWereIssued();
		}
	}

	protected Permission getRequiredPermission() throws PssInternalException {
		return UserPermissionsManager.ADMINISTRATE_INSTALL;
	}

}
