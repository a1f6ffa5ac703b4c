/*
 * Drives the install-instrumentation yes/no field for the selected web server type. The field is
 * enabled when the type has static or dynamic instrumentation enabled. It defaults to true when
 * dynamic instrumentation is enabled or the type requires a client collector. getDefaultValue is
 * public, so EntryWebInstrumentationDialogId can compute the same default while the parameter is
 * still unset.
 */
package com.sydalia.web.setup.components.entries.apptier;

import com.sydalia.infra.setup.core.collection.entries.predefined.detectors.CollectionEntryDetectOneField;
import com.sydalia.infra.setup.core.parameter.SetupParameters;
import com.sydalia.infra.setup.core.process.SetupProcess;
import com.sydalia.shared.exception.PssInternalException;
import com.sydalia.web.setup.components.configuration.CollectorInstallConfiguration;

public class EntryWebInstallInstrumentation extends CollectionEntryDetectOneField {
	public EntryWebInstallInstrumentation(SetupProcess setupProcess) throws PssInternalException {
		super(setupProcess);
		addScope("web-type");
	}

	@Override
	protected String getRequiredField() throws PssInternalException {
		return "install-instrumentation";
	}

	@Override
	protected void handleDefaults() throws PssInternalException {
		getDefaults().setDefaultValue(getRequiredField(), getDefaultValue());
	}

	@Override
	protected boolean isEnabled() throws PssInternalException {
		SetupParameters parameters = getParameters();
		boolean isStaticInstEnabled = CollectorInstallConfiguration.getInstance().getWebServerType(parameters)
				.isStaticInstEnabled(parameters);

		boolean isDynamicInstEnabled = CollectorInstallConfiguration.getInstance().getWebServerType(parameters)
				.isDynamicInstEnabled(parameters);

		// Both flags are evaluated against the current parameters, and either one is enough to
		// enable the field.
		return isDynamicInstEnabled || isStaticInstEnabled;
	}

	@Override
	protected boolean isAllowEditChange() throws PssInternalException {
		return true;
	}

	public boolean getDefaultValue() throws PssInternalException {
		SetupParameters parameters = getParameters();
		boolean isDynamicInstEnabled = CollectorInstallConfiguration.getInstance().getWebServerType(parameters)
				.isDynamicInstEnabled(parameters);

		boolean requiresClientCollector = CollectorInstallConfiguration.getInstance().getWebServerType(parameters)
				.requiresClientCollector();

		// For example, dynamic off with a required client collector still defaults to true, while
		// static instrumentation alone leaves the default false.
		return isDynamicInstEnabled || requiresClientCollector;
	}
}
