/*
 * Sets the default of the install-filters add-on parameter from the selected web server type's
 * server-side setting. The entry registers web-type as a scope, reports itself as disabled but
 * editable, and ties the add-on to the filters component type.
 */
package com.sydalia.web.setup.components.entries.apptier;

import com.sydalia.infra.setup.core.collection.entries.predefined.detectors.CollectionEntryDetectAddon;
import com.sydalia.infra.setup.core.components.types.ComponentInstallationType;
import com.sydalia.infra.setup.core.parameter.SetupParameters;
import com.sydalia.infra.setup.core.process.SetupProcess;
import com.sydalia.shared.exception.PssInternalException;
import com.sydalia.web.setup.components.RegisteredProductWeb;
import com.sydalia.web.setup.components.configuration.CollectorInstallConfiguration;

public class EntryWebFilterAddOn extends CollectionEntryDetectAddon {

	public EntryWebFilterAddOn(SetupProcess setupProcess) throws PssInternalException {
		super(setupProcess);
		addScope("web-type");
	}

	@Override
	protected void handleDefaults() throws PssInternalException {
		SetupParameters setupParameters = getSetupProcess().getParameters();
		// The default is taken from the web server type resolved from the current parameters, so
		// it follows whatever web-type holds at this point rather than a fixed value.
		getDefaults().setDefaultValue(getAddonParameter(), CollectorInstallConfiguration.getInstance()
				.getWebServerType(setupParameters).isServerSideEnabled(setupParameters));
	}

	@Override
	protected boolean isAllowEditChange() throws PssInternalException {
		return true;
	}

	@Override
	protected boolean isEnabled() throws PssInternalException {
		return false;
	}

	@Override
	protected ComponentInstallationType getAddonType() {
		return RegisteredProductWeb.TYPE_FILTERS;
	}

	@Override
	protected String getAddonParameter() {
		return "install-filters";
	}

}
