/*
 * Adapts a tier process to an instance on the collector server: the instance's server name comes
 * from the collector server parameter, and that server's own parameters are loaded into this
 * process's parameter set and removed with the non-user parameters.
 */
package com.sydalia.infra.setup.core.process;

import com.sydalia.infra.db.DbInstance;
import com.sydalia.infra.setup.components.processes.SetupProcessServer;
import com.sydalia.infra.setup.core.collection.LoadPasswords;
import com.sydalia.shared.exception.PssInternalException;

/**
 * Tier process whose instance runs on the collector server itself.
 */
public abstract class SetupProcessTierLocal extends SetupProcessTierWithCollector {

	@Override
	public String getInstanceServerNameParameterName() throws PssInternalException {
		return SetupProcessTierWithCollector.PARAMETER_SERVER_COLLECTOR;
	}

	@Override
	protected void loadSelfParameters(LoadPasswords loadPasswords, boolean intelligent) throws PssInternalException {
		super.loadSelfParameters(loadPasswords, intelligent);
		// Runs after the superclass load, which the lookup by server, technology and name relies
		// on.
		DbInstance dbInstance = DbInstance.loadByServerTechnologyAndName(getInstanceDbServer(), getInstanceTechnology(), getInstanceName(), true, true);
		SetupProcessServer.loadServerParameters(dbInstance.getServer(), getParameters(), intelligent);
	}

	@Override
	public void removeNonUserParameters() throws PssInternalException {
		super.removeNonUserParameters();
		// The server parameters were merged into this same set on load, so they are removed here
		// too.
		SetupProcessServer.removeServerNonUserParameters(getParameters());
	}
}
