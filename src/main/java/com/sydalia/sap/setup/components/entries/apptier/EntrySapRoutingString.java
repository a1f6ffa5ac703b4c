package com.sydalia.sap.setup.components.entries.apptier;

import com.sydalia.infra.setup.core.collection.entries.predefined.detectors.CollectionEntryDetectOneField;
import com.sydalia.infra.setup.core.process.SetupProcess;
import com.sydalia.shared.exception.PssInternalException;

/**
 * Single detected field "app-rout-string", also passed to the detector script as the routing
 * string.
 */
@SuppressWarnings("serial")
public class EntrySapRoutingString extends CollectionEntryDetectOneField {

	public EntrySapRoutingString(SetupProcess setupProcess) throws PssInternalException{
		super(setupProcess);
	}

	protected String getRequiredField() throws PssInternalException{
		return "app-rout-string";
	}

}
