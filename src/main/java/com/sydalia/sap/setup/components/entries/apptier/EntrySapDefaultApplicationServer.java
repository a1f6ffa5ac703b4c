/*
 * Detector entry for the single field default-app-server. It keeps the base class's edit setting,
 * because it does not override isAllowEditChange.
 */
package com.sydalia.sap.setup.components.entries.apptier;

import com.sydalia.infra.setup.core.collection.entries.predefined.detectors.CollectionEntryDetectOneField;
import com.sydalia.infra.setup.core.process.SetupProcess;
import com.sydalia.shared.exception.PssInternalException;

public class EntrySapDefaultApplicationServer extends CollectionEntryDetectOneField{

	public EntrySapDefaultApplicationServer(SetupProcess setupProcess) throws PssInternalException{
		super(setupProcess);
	}

	@Override
	protected String getRequiredField() throws PssInternalException{
		return "default-app-server";
	}

}
