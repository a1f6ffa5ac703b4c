/*
 * Triggers an immediate sync through the shared LdapToI3SyncService instance when the sync-ldap
 * command runs on the main JVM, and turns any failure into an InfraException.
 */
package com.sydalia.infra.cli.drivers.login;

import com.sydalia.infra.cli.drivers.general.DriverRunThroughMainLocally;
import com.sydalia.infra.login.ldap.LdapToI3SyncService;
import com.sydalia.shared.exception.InfraException;
import com.sydalia.shared.exception.PssInternalException;

public class DriverLdapSync extends DriverRunThroughMainLocally {

	protected void doWorkOnMainJvm() throws PssInternalException {
		try {
			LdapToI3SyncService service = LdapToI3SyncService.getInstance();
			
			service.syncNow();
		}
		catch (Exception e) {
			// Any exception, including a PssInternalException, is rewrapped here, so the CLI
			// always shows this one message.
			throw new InfraException(e, "Error in sync-ldap CLI, please refer to log file for further information");
		}
	}
	
}
