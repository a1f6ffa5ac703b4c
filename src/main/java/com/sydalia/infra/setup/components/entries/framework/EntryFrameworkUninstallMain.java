/*
 * Uninstall-time check that refuses to remove the main product from a proxy where it stands alone,
 * unless that proxy is the only one. execute returns early when one proxy exists overall, when
 * main is not installed on the process proxy, or when the proxy does not count as standalone.
 * Otherwise it throws 17551 with the proxy alias. Like the instance check, it ignores setDone in
 * simulated runs.
 */
package com.sydalia.infra.setup.components.entries.framework;

import com.sydalia.infra.db.DbInstallations;
import com.sydalia.infra.db.DbProxies;
import com.sydalia.infra.db.DbProxy;
import com.sydalia.infra.setup.components.RegisteredProductInfrastructure;
import com.sydalia.infra.setup.core.collection.entries.predefined.CollectionEntryNoResponse;
import com.sydalia.infra.setup.core.process.SetupProcess;
import com.sydalia.infra.setup.core.types.mode.SetupMode;
import com.sydalia.infra.setup.core.types.mode.SetupModeUninstall;
import com.sydalia.shared.exception.InfraException;
import com.sydalia.shared.exception.PssInternalException;

public class EntryFrameworkUninstallMain extends CollectionEntryNoResponse {

	public EntryFrameworkUninstallMain(SetupProcess process) throws PssInternalException {
		super(process);
		addScope("detected-proxy-id");
	}

	@Override
	public void setDone(boolean done, boolean simulate) {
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
	protected void execute() throws PssInternalException {
		// When only one proxy exists, uninstalling main from it is allowed, so the other tests are
		// skipped.
		if (DbProxies.loadAll(true).size() == 1) return;
		DbProxy proxy = getSetupProcess().getProxy();
		if (! RegisteredProductInfrastructure.TYPE_MAIN.isInstalled(proxy)) return;
		if (! isMainStandAlone(proxy)) return;
		
		InfraException e = new InfraException(null, "cannot uninstall main standalone");
		e.setErrorNumber(17551);
		e.setParameter("proxy", proxy.getAlias());
		throw e;
	}

	private boolean isMainStandAlone(DbProxy proxy) throws PssInternalException {
		// Exactly two installations on the proxy counts as standalone. A proxy with 2
		// installations leads to the error, while 1 or 3 returns false and lets the uninstall go
		// on.
		if (DbInstallations.loadByProxy(proxy, true).size() == 2) {
			return true;
		}
		return false;
	}
}
