/*
 * Refuses to go on when a monitored server that has an installation agent and a listener is not up
 * to date with the main server version. The entry runs in every setup mode and keeps its scope in
 * edit mode. execute returns early when "ignore-version" is set, when no server of that name is
 * found on the proxy, or when no listener is registered on it. validateServerVersion is public and
 * static, so it can be called directly with a loaded DbServer.
 */
package com.sydalia.infra.setup.components.entries.server;

import com.sydalia.infra.db.DbServer;
import com.sydalia.infra.setup.components.RegisteredProductInfrastructure;
import com.sydalia.infra.setup.core.collection.entries.CollectionEntryPriority;
import com.sydalia.infra.setup.core.collection.entries.predefined.CollectionEntryNoResponse;
import com.sydalia.infra.setup.core.process.SetupProcess;
import com.sydalia.infra.setup.core.types.mode.SetupMode;
import com.sydalia.infra.setup.core.types.mode.SetupModeInstall;
import com.sydalia.infra.update.core.version.ServersVersions;
import com.sydalia.shared.exception.InfraException;
import com.sydalia.shared.exception.PssInternalException;

public class EntryServerVersionValidate extends CollectionEntryNoResponse {

	/**
	 * Public error number put on the version InfraException.
	 */
	public final static int ERROR_VERSION = 17589;
	
	private ServerEntryUtil m_util;
	
	public EntryServerVersionValidate(SetupProcess setupProcess, String prefix, String nameParameter) throws PssInternalException {
		super(setupProcess);
		addScope("detected-proxy-id");
		
		m_util = new ServerEntryUtil(prefix, nameParameter);
		m_util.handleScope(this);
	}
	
	@Override
	public boolean isMandatory() throws PssInternalException {
		// An extra true argument is passed to the helper's mandatory check, unlike the sibling
		// entries.
		return m_util.isMandatory(this, true);
	}
	
	@Override
	protected CollectionEntryPriority getPriority() throws PssInternalException {
		return CollectionEntryPriority.VERSION_MATCH;
	}
	
	@Override
	protected boolean isResetScopeInEditMode() {
		return false;
	}
	
	@Override
	protected boolean runInMode(SetupMode setupMode) throws PssInternalException {
		return true; // verify in every mode
	}
	
	@Override
	protected void execute() throws PssInternalException {
		if (getParameters().getParameterValueAsBooleanWithDefault("ignore-version", false)) {
			return;
		}
		
		String serverName = m_util.getServerName(this);
		
		boolean isInstallMode = false;
		if (getSetupProcess().getMode() instanceof SetupModeInstall) {
			isInstallMode = true;
		}
		
		// A server that is not found yields null here, and the check ends quietly.
		DbServer dbServer = DbServer.loadByProxyAndName(getSetupProcess().getProxy(), serverName, false, false);
		if (dbServer == null) {
			return;
		}
		if (!RegisteredProductInfrastructure.containsListener(dbServer, false)) {
			return;
		}
		validateServerVersion(dbServer, isInstallMode);
	}

	public static void validateServerVersion(DbServer dbServer, boolean isInstallMode) throws PssInternalException {
		
		// Servers that are not monitored, or that have no installation agent, are never
		// version-checked.
		if (!dbServer.getMonitored()) {
			return;
		}
		
		if (!dbServer.getInstallationAgent()) {
			return;
		}
		
		ServersVersions serversData = new ServersVersions();
		
		if ( serversData.isServerUptoDate(dbServer)) {
			return;
		}
		
		InfraException infraException = new InfraException(null, "cannot install on non updated version");
		infraException.setErrorNumber(ERROR_VERSION);
		infraException.setParameter("server", dbServer.getName());
		// The error carries the server's version and the main server version as parameters. The
		// server's data is added for the log.
		infraException.setParameter("server-version", serversData.getServerVersion(dbServer).toString());
		infraException.setParameter("i3-version", serversData.getMainServerVersion().toString());
		if (!isInstallMode) {
			infraException.setCloseGui(true); // Outside install mode - close the GUI.
		}
		infraException.addLogAdditionalParameter(serversData.getServer(dbServer));
		throw infraException;
	}
}
