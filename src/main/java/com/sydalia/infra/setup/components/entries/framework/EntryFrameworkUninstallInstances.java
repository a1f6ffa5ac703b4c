/*
 * Uninstall-time entry at dependency priority that hands the whole decision to
 * EntryFocalDependencies.errorCannotUninstall, together with this entry's parameters. Simulated
 * runs never mark it done, so only a real run records completion.
 */
package com.sydalia.infra.setup.components.entries.framework;

import com.sydalia.infra.db.DbInstances;
import com.sydalia.infra.setup.components.RegisteredProductInfrastructure;
import com.sydalia.infra.setup.core.collection.entries.CollectionEntryPriority;
import com.sydalia.infra.setup.core.collection.entries.predefined.CollectionEntryNoResponse;
import com.sydalia.infra.setup.core.collection.entries.predefined.focal.EntryFocalDependencies;
import com.sydalia.infra.setup.core.process.SetupProcess;
import com.sydalia.infra.setup.core.types.mode.SetupMode;
import com.sydalia.infra.setup.core.types.mode.SetupModeUninstall;
import com.sydalia.shared.exception.PssInternalException;

/**
 * Uninstall-only dependency check. The instances loaded for the detected proxy are passed together
 * to errorCannotUninstall with the focal type, and a proxy with no instances passes.
 */
public class EntryFrameworkUninstallInstances extends CollectionEntryNoResponse {

	public EntryFrameworkUninstallInstances(SetupProcess process) throws PssInternalException {
		super(process);
		addScope("detected-proxy-id");
	}

	@Override
	public void setDone(boolean done, boolean simulate) {
		// Under simulate the done flag is left as it was, and the base class is not called.
		if (simulate) return;
		super.setDone(done, simulate);
	}
	
	@Override
	protected boolean runInMode(SetupMode mode) throws PssInternalException {
		if (mode instanceof SetupModeUninstall) {
			return true;
		}
		return false;
	}
	
	@Override
	protected CollectionEntryPriority getPriority() throws PssInternalException {
		return CollectionEntryPriority.DEPENDENCIES;
	}

	@Override
	protected void execute() throws PssInternalException {
		// Nothing is returned: a blocked uninstall surfaces only as an exception from
		// errorCannotUninstall.
		EntryFocalDependencies.errorCannotUninstall(RegisteredProductInfrastructure.TYPE_FOCAL,
				DbInstances.loadByProxy(getSetupProcess().getProxy(), true), getParameters());
	}

}
