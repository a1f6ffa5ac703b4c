/*
 * Syncs to all proxies from the main JVM, with an optional "full" flag read from the arguments
 * before the sync starts.
 */
package com.sydalia.infra.cli.drivers.sync;

import com.sydalia.infra.cli.drivers.general.DriverRunThroughMainLocally;
import com.sydalia.shared.exception.PssInternalException;
import com.sydalia.shared.sync.SyncProxy;

public class DriverSyncAllDb extends DriverRunThroughMainLocally {

	private boolean m_full;

	@Override
	protected void doWorkOnMainJvm() throws PssInternalException {
		getInput();

		// Passed to syncToAllProxies as true, together with the full flag and a fixed true.
		boolean releasedAlready = true;
		SyncProxy.syncToAllProxies(m_full, releasedAlready, true);
	}

	private void getInput() throws PssInternalException {
		// Without a "full" argument the sync runs with full set to false.
		m_full = getArguments().getArgumentAsBooleanWithDefault("full", false);
	}

	@Override
	protected void addValidArguments() throws PssInternalException {
		getArguments().addValidArgument("full");
	}

}
