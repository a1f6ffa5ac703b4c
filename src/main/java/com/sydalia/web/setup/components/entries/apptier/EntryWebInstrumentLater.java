/*
 * Defines the web-manual-instrumentation field, which is always mandatory and editable. Its
 * default is false, so manual instrumentation is off unless the user turns it on.
 */
package com.sydalia.web.setup.components.entries.apptier;

import com.sydalia.infra.setup.core.collection.entries.predefined.detectors.CollectionEntryDetectOneField;
import com.sydalia.infra.setup.core.process.SetupProcess;
import com.sydalia.shared.exception.PssInternalException;

public class EntryWebInstrumentLater extends CollectionEntryDetectOneField {
	public EntryWebInstrumentLater(SetupProcess setupProcess) throws PssInternalException {
		super(setupProcess);
	}

	@Override
	protected String getRequiredField() throws PssInternalException {
		return "web-manual-instrumentation";
	}

	@Override
	protected void handleDefaults() throws PssInternalException {
		// The default is a constant and does not depend on web-type or any other parameter.
		getDefaults().setDefaultValue(getRequiredField(), false);

	}

	@Override
	public boolean isMandatory() throws PssInternalException {
		return true;
	}
	
	@Override
	protected boolean isAllowEditChange() throws PssInternalException {
		return true;
	}
}
