/*
 * Blocks uninstalling a server that still has installations of products other than the
 * infrastructure product. It runs only in uninstall mode and only for a SetupProcessServer
 * process. execute loads the server by proxy and name. At the first other installation it finds,
 * it throws an InfraException with error number 17540 and the server name. Simulated runs do not
 * change its done state.
 */
package com.sydalia.infra.setup.components.entries.server;

import com.sydalia.infra.db.DbInstallation;
import com.sydalia.infra.db.DbProxy;
import com.sydalia.infra.db.DbServer;
import com.sydalia.infra.setup.components.RegisteredProductInfrastructure;
import com.sydalia.infra.setup.components.processes.SetupProcessServer;
import com.sydalia.infra.setup.core.collection.entries.CollectionEntryPriority;
import com.sydalia.infra.setup.core.collection.entries.predefined.CollectionEntryNoResponse;
import com.sydalia.infra.setup.core.process.SetupProcess;
import com.sydalia.infra.setup.core.types.mode.SetupMode;
import com.sydalia.infra.setup.core.types.mode.SetupModeUninstall;
import com.sydalia.shared.exception.InfraException;
import com.sydalia.shared.exception.PssInternalException;

public class EntryServerUninstallAllowed extends CollectionEntryNoResponse {

	private ServerEntryUtil m_util;
	
	public EntryServerUninstallAllowed(SetupProcess setupProcess, String prefix, String nameParameter) throws PssInternalException {
		super(setupProcess);
		addScope("detected-proxy-id");
		
		m_util = new ServerEntryUtil(prefix, nameParameter);
		m_util.handleScope(this);
	}

	@Override
	public boolean isMandatory() throws PssInternalException {
		return false;
	}
	
	@Override
	protected boolean isScopeExist(boolean mandatory) throws PssInternalException {
		// The helper gets a null key prefix here, unlike the sibling entries, which name a
		// per-server field.
		if (!m_util.isScopeExists(this, null, mandatory)) {
			return false;
		}
		return super.isScopeExist(mandatory);
	}
	
	@Override
	protected CollectionEntryPriority getPriority() throws PssInternalException {
		return CollectionEntryPriority.NORMAL;
	}
	
	@Override
	public void setDone(boolean done, boolean simulate) {
		// A simulated run leaves the done state untouched, so the entry is marked done only by a
		// real run.
		if (simulate) {
			return;
		}
		super.setDone(done, simulate);
	}
	
	@Override
	protected boolean runInMode(SetupMode setupMode) throws PssInternalException {
		if (setupMode instanceof SetupModeUninstall) {
			return true;
		}
		return false;
	}
	
	@Override
	protected void execute() throws PssInternalException {
		// Other process types skip the installation check entirely.
		if (!(getSetupProcess() instanceof SetupProcessServer)) {
			return;
		}
		
		DbProxy dbProxy = getSetupProcess().getProxy();
		DbServer dbServer = DbServer.loadByProxyAndName(dbProxy, m_util.getServerName(this), true, true);
		
		for (DbInstallation dbServerInstallation : dbServer.getInstallations(false)) {
			
			// Installations of the infrastructure product itself are allowed. Any other product
			// code throws at once, so the remaining installations are not looked at.
			if (dbServerInstallation.getProduct().getProductCode().equals(RegisteredProductInfrastructure.PRODUCT_CODE)) {
				continue;
			}
			
			InfraException exception = new InfraException(null, "installations must be uninstalled");
			exception.setErrorNumber(17540);
			exception.setParameter("server", dbServer.getName());
			throw exception;
		}
	}
	
}
