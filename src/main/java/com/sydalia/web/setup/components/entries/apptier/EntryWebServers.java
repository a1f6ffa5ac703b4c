/*
 * Chooses the collector server for web instrumentation from the servers the base entry lists,
 * keeping only those the chosen web type accepts. SAP_WAS_ABAP is handled apart: the entry is
 * disabled for it, and its default server comes from the focal component instead of the base
 * defaults.
 */
package com.sydalia.web.setup.components.entries.apptier;

import com.sydalia.infra.db.DbProxy;
import com.sydalia.infra.db.DbServer;
import com.sydalia.infra.setup.core.collection.entries.predefined.EntryGetServers;
import com.sydalia.infra.setup.core.process.SetupProcess;
import com.sydalia.shared.exception.PssInternalException;
import com.sydalia.web.setup.components.RegisteredProductWeb;
import com.sydalia.web.setup.components.configuration.CollectorInstallConfiguration;
import com.sydalia.web.setup.components.configuration.WebServerType;
import com.sydalia.web.setup.components.entries.focal.EntryWebFocalDefaultServer;
import com.sydalia.web.setup.components.types.WebServerTypeCode;

public class EntryWebServers extends EntryGetServers {

	public EntryWebServers(SetupProcess setupProcess) throws PssInternalException {
		super(setupProcess, RegisteredProductWeb.TYPE_INSTRUMENTATION);
		addScope("detected-proxy-id");
        addScope("web-type");
	}
	
	@Override
	protected boolean isValid(DbServer dbServer) throws PssInternalException {
		// Each listed server is filtered by the web type configuration's own validity rule.
		WebServerType webServerType = CollectorInstallConfiguration.getInstance().getWebServerType(getParameters());
		return (webServerType.isValid(dbServer));
	}
	
	@Override
	protected boolean isEnabled() throws PssInternalException {
		if (WebServerTypeCode.SAP_WAS_ABAP.equals(CollectorInstallConfiguration.getInstance().getWebServerType(getParameters()).getName())) {
			return false;
		}
		return super.isEnabled();
	}
	
	@Override
	protected void handleDefaults() throws PssInternalException {
		DbProxy proxy = getSetupProcess().getProxy();
		WebServerType webServerType = CollectorInstallConfiguration.getInstance().getWebServerType(getParameters());
		
		if (WebServerTypeCode.SAP_WAS_ABAP.equals(webServerType.getName())) {
			// If the focal component is installed on the proxy, its server name is the default.
			// Otherwise the default focal server name computed by EntryWebFocalDefaultServer is
			// used.
			if (RegisteredProductWeb.TYPE_FOCAL.isInstalled(proxy)) {
				DbServer dbSerevr = RegisteredProductWeb.TYPE_FOCAL.getInstalledDbServer(proxy);
				getDefaults().setDefaultValue(getRequiredField(), dbSerevr.getName());
			}
			else {
				EntryWebFocalDefaultServer entryFocalServer = new EntryWebFocalDefaultServer(getSetupProcess());
				getDefaults().setDefaultValue(getRequiredField(), entryFocalServer.getDefaultServerName());
			}
		}
		else {
			// Every other web type keeps the base default.
			super.handleDefaults();
		}
	}

}
