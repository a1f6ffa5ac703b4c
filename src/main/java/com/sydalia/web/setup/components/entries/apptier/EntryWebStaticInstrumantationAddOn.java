/*
 * Add-on checkbox for static instrumentation, stored in install-static-instrumentation. It is
 * enabled when the configuration of the chosen web type allows static instrumentation. Its checked
 * state combines a database lookup of existing installations with the state of
 * EntryWebDynamicInstrumantationAddOn.
 */
package com.sydalia.web.setup.components.entries.apptier;

import com.sydalia.infra.db.DbInstance;
import com.sydalia.infra.db.DbInstanceInstallations;
import com.sydalia.infra.db.DbProxy;
import com.sydalia.infra.db.DbServer;
import com.sydalia.infra.setup.core.collection.entries.predefined.detectors.CollectionEntryDetectAddon;
import com.sydalia.infra.setup.core.components.types.ComponentInstallationType;
import com.sydalia.infra.setup.core.parameter.SetupParameters;
import com.sydalia.infra.setup.core.process.SetupProcess;
import com.sydalia.shared.exception.PssInternalException;
import com.sydalia.web.setup.components.RegisteredProductWeb;
import com.sydalia.web.setup.components.configuration.CollectorInstallConfiguration;

public class EntryWebStaticInstrumantationAddOn extends CollectionEntryDetectAddon {

	public EntryWebStaticInstrumantationAddOn(SetupProcess setupProcess) throws PssInternalException {
		super(setupProcess);
		addScope("detected-proxy-id");
		addScope("web-type");
		addScope("instance-name");
	}
	
	@Override
	protected ComponentInstallationType getAddonType() {
		return RegisteredProductWeb.TYPE_INSTRUMENTATION;
	}
	
	@Override
	protected String getAddonParameter() {
		return "install-static-instrumentation";
	}
	
	@Override
	protected boolean isAllowEditChange() throws PssInternalException {
		return true;
	}
	
	@Override
	public boolean isChecked() throws PssInternalException {
		boolean installed = false;  
		
		DbProxy dbProxy = getSetupProcess().getProxy();
		
		String dbServerName = getParameters().getParameterValue("collector-server-machine-name", true);
		// The server is looked up by the collector machine name on the current proxy. A missing
		// server or instance leaves installed false, so only the enable and dynamic rules decide.
		DbServer dbServer = DbServer.loadByProxyAndName(dbProxy, dbServerName, true, false);
		if (dbServer != null) {
			String instanceName = getParameters().getParameterValue("instance-name", true);
			DbInstance dbInstance = DbInstance.loadByServerTechnologyAndName(dbServer, RegisteredProductWeb.TECHNOLOGY_WEB, instanceName, true, false);
			if (dbInstance != null) {
				DbInstanceInstallations dbInstanceInstallations = dbInstance.getInstanceInstallations(true);
				// Any installation of the instrumentation component type on this web instance
				// counts as installed.
				if (dbInstanceInstallations.filterByComponentType(RegisteredProductWeb.TYPE_INSTRUMENTATION).size() > 0) {
					installed = true;
				}
			}
		}

        EntryWebDynamicInstrumantationAddOn dynamic = getEntries().getFirstEntryByClass(EntryWebDynamicInstrumantationAddOn.class);

        // checked if already installed, or if enabled and dynamic instrumentation is not checked
        return installed || ((isEnabled() && !dynamic.isChecked()));
 	}
	
	
	@Override
    protected boolean isEnabled() throws PssInternalException {
		SetupParameters params = getSetupProcess().getParameters();
		// The configuration for the current web type decides, using the setup process parameters.
		return (CollectorInstallConfiguration.getInstance().getWebServerType(params).isStaticInstEnabled(params));
	}
	
}
