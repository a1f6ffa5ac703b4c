/*
 * Collects the Sybase monitor port as a single editable field through the inherited one-field
 * detector.
 */
package com.sydalia.sybase.setup.components.entries.apptier.sybase;

import com.sydalia.infra.setup.core.collection.entries.predefined.detectors.CollectionEntryDetectOneField;
import com.sydalia.infra.setup.core.process.SetupProcess;
import com.sydalia.shared.exception.PssInternalException;

public class EntrySybaseMonitorServerPort extends CollectionEntryDetectOneField {

	public EntrySybaseMonitorServerPort(SetupProcess setupProcess) throws PssInternalException {
		super(setupProcess);
	}

	protected String getRequiredField() throws PssInternalException {
		return "sybase-monitor-port";
	}

	protected boolean isAllowEditChange() throws PssInternalException {
		return true;
	}

	@Override
	protected void handleDefaults() throws PssInternalException {
		// The default is an empty string rather than a detected value, which matches the verifier:
		// it treats a missing monitor port as empty and optional.
		getDefaults().setDefaultValue("sybase-monitor-port", "");
	}
	
}
