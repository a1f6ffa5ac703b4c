/*
 * Syncs one proxy from the main JVM, picking the proxy by an optional alias or else from the proxy
 * given in the general arguments. getInput must run first, because it sets both fields used by the
 * sync call.
 */
package com.sydalia.infra.cli.drivers.sync;

import com.sydalia.infra.cli.drivers.general.DriverRunThroughMainLocally;
import com.sydalia.infra.db.DbProxy;
import com.sydalia.shared.exception.PssInternalException;
import com.sydalia.shared.sync.SyncProxy;

public class DriverSyncProxyDb extends DriverRunThroughMainLocally {

	private boolean m_full;

	/**
	 * Set by getInput and read by doWorkOnMainJvm to get the proxy id.
	 */
	private DbProxy m_dbProxy;

	@Override
	public void doWorkOnMainJvm() throws PssInternalException {
		getInput();
		boolean sendAutoMail = true;
		SyncProxy.syncToProxy(m_dbProxy.getId(), true, true, m_full, sendAutoMail, true);
	}

	private void getInput() throws PssInternalException {
		// "proxy-alias" is optional here (false), unlike drivers that require it; without it the
		// proxy comes from getArguments().getProxy().
		String proxyAlias = getArguments().getArgument("proxy-alias", false);
		if (proxyAlias != null) {
			m_dbProxy = DbProxy.loadByAlias(proxyAlias, false);
		} else {
			m_dbProxy = getArguments().getProxy();
		}
		// Without a "full" argument the sync runs with full set to false.
		m_full = getArguments().getArgumentAsBooleanWithDefault("full", false);
	}

	@Override
	protected void addValidArguments() throws PssInternalException {
		getArguments().addValidArgument("proxy-alias");
		getArguments().addValidArgument("full");
	}

}
