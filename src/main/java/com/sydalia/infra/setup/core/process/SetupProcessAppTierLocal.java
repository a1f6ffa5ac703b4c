/*
 * Base for app-tier technologies whose instance runs on the collector machine itself. The instance
 * server is read from the collector parameter. Loading also pulls in that server's parameters, and
 * removing non-user parameters strips them again.
 */
package com.sydalia.infra.setup.core.process;

import com.sydalia.infra.db.DbInstance;
import com.sydalia.infra.setup.components.processes.SetupProcessServer;
import com.sydalia.infra.setup.core.collection.LoadPasswords;
import com.sydalia.shared.exception.PssInternalException;

public abstract class SetupProcessAppTierLocal extends SetupProcessAppTierWithCollector {

	@Override
	public String getInstanceServerNameParameterName() throws PssInternalException {
		// The instance server and the collector server are the same machine here, so
		// `getInstanceDbServer` resolves the collector.
		return SetupProcessAppTierWithCollector.PARAMETER_SERVER_COLLECTOR;
	}

	@Override
	protected void loadSelfParameters(LoadPasswords loadPasswords, boolean blockByServerVersion) throws PssInternalException {
		// This runs after the collector class has set the collector server from the instance id,
		// so the lookup below uses that name.
		super.loadSelfParameters(loadPasswords, blockByServerVersion);
		DbInstance dbInstance = DbInstance.loadByServerTechnologyAndName(getInstanceDbServer(), getInstanceTechnology(), getInstanceName(), true, true);
		SetupProcessServer.loadServerParameters(dbInstance.getServer(), getParameters(), blockByServerVersion);
	}

	@Override
	public void removeNonUserParameters() throws PssInternalException {
		super.removeNonUserParameters();
		SetupProcessServer.removeServerNonUserParameters(this.getParameters());
	}
}
