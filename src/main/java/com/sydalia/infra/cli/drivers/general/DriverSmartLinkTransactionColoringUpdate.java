package com.sydalia.infra.cli.drivers.general;

import com.sydalia.infra.cli.CliLogger;
import com.sydalia.infra.db.DbEnvironment;
import com.sydalia.infra.db.DbEnvironments;
import com.sydalia.infra.setup.core.entities.EntityEnvironment;
import com.sydalia.shared.exception.PssInternalException;
import com.sydalia.shared.sync.SyncProxy;

/**
 * Renumbers the SmartLink transaction coloring order (SPR order) of the apptiers of one
 * environment (-environment-name) or of every system environment, then syncs the proxies. An
 * apptier takes part in transaction coloring only with a positive SPR order, so the order must
 * follow the tiers' order after tiers were added, moved or removed.
 */
public class DriverSmartLinkTransactionColoringUpdate extends DriverRunThroughMainLocally {
	@Override
	protected void addValidArguments() throws PssInternalException {
		getArguments().addValidArgument("environment-name");
		super.addValidArguments();
	}

	@Override
	protected void doWorkOnMainJvm() throws PssInternalException {
		String environmentName = getArguments().getArgument("environment-name", false);

		if (environmentName != null) {
			// fails when no system environment has that name
			DbEnvironment.loadSystemEnvironmentByName(environmentName, true);
			updateEnvironment(environmentName);
		}
		else {
			for (DbEnvironment dbEnvironment : DbEnvironments.loadAll().getList()) {
				// only system environments; user copies follow their original
				if (dbEnvironment.getOwnerId() == DbEnvironment.SYSTEM_OWNER_ID) {
					updateEnvironment(dbEnvironment.getName());
				}
			}
		}

		SyncProxy.syncToAllProxies(false, true, true);
	}

	private void updateEnvironment(String environmentName) throws PssInternalException {
		new EntityEnvironment(environmentName).setSprOrder();
		CliLogger.infoToScreen("transaction coloring order of environment '" + environmentName + "' was updated");
	}
}
