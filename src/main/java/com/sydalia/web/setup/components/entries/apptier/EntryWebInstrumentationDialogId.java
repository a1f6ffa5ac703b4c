/*
 * Chooses the default dialog resource id for instrumentation. It starts from StepWebSummary and
 * switches to the id from the selected server type, version and application only when both
 * instrumentation and static instrumentation are on. The entry is scoped to web-type and
 * instance-name.
 */
package com.sydalia.web.setup.components.entries.apptier;

import com.sydalia.infra.setup.core.collection.entries.predefined.detectors.CollectionEntryDetectOneField;
import com.sydalia.infra.setup.core.parameter.SetupParameters;
import com.sydalia.infra.setup.core.process.SetupProcess;
import com.sydalia.shared.exception.PssInternalException;
import com.sydalia.web.setup.components.configuration.CollectorInstallConfiguration;

public class EntryWebInstrumentationDialogId extends CollectionEntryDetectOneField {

	public EntryWebInstrumentationDialogId(SetupProcess setupProcess) throws PssInternalException {
		super(setupProcess);
		addScope("web-type");
		addScope("instance-name");
	}

	@Override
	protected void handleDefaults() throws PssInternalException {
		String defaultValue = "StepWebSummary";

		// When a value is not yet in the defaults or parameters, the default or checked state of
		// the matching entry is used instead, so the choice works before the user has answered
		// those fields.
		Boolean installInstrumentation = getFromDefaultsOrParametersAsBoolean("install-instrumentation", false);
		if (installInstrumentation == null) {
			installInstrumentation = (getEntries()
					.getFirstEntryByClass(EntryWebInstallInstrumentation.class)).getDefaultValue();
		}
		Boolean installStaticInstrumentation = getFromDefaultsOrParametersAsBoolean("install-static-instrumentation", false);
		if (installStaticInstrumentation == null) {
			installStaticInstrumentation = (getEntries()
					.getFirstEntryByClass(EntryWebStaticInstrumantationAddOn.class)).isChecked();
		}
		// For example, install true with static false keeps StepWebSummary, and both true switch
		// to the application's dialog id.
		if (installInstrumentation && installStaticInstrumentation) {
			SetupParameters parameters = getParameters();
			defaultValue = CollectorInstallConfiguration.getInstance().getWebServerType(parameters).getWebServerVersion(parameters)
					.getApplication(parameters).getInstrumentationDialogId(parameters);
		}

		getDefaults().setDefaultValue("web-instrumentation-dialog-resource-id", defaultValue);
	}

	@Override
	protected String getRequiredField() throws PssInternalException {
		return "web-instrumentation-dialog-resource-id";
	}

}
