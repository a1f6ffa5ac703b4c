/*
 * Detector entry for the single field client-id. The base one-field detector drives it, and it
 * allows the detected value to be edited afterwards.
 */
package com.sydalia.sap.setup.components.entries.apptier;

import com.sydalia.infra.setup.core.collection.entries.predefined.detectors.CollectionEntryDetectOneField;
import com.sydalia.infra.setup.core.process.SetupProcess;
import com.sydalia.shared.exception.PssInternalException;

public class EntrySapClientId extends CollectionEntryDetectOneField{

	public EntrySapClientId(SetupProcess setupProcess) throws PssInternalException{
		super(setupProcess);
	}

	@Override
	protected String getRequiredField() throws PssInternalException{
		return "client-id";
	}

	@Override
	protected boolean isAllowEditChange() throws PssInternalException{
		return true;
	}

}
