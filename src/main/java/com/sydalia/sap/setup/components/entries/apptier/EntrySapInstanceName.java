/*
 * Detector entry for the single field instance-name. It uses the base class's edit behaviour.
 */
package com.sydalia.sap.setup.components.entries.apptier;

import com.sydalia.infra.setup.core.collection.entries.predefined.detectors.CollectionEntryDetectOneField;
import com.sydalia.infra.setup.core.process.SetupProcess;
import com.sydalia.shared.exception.PssInternalException;

@SuppressWarnings("serial")
public class EntrySapInstanceName extends CollectionEntryDetectOneField {

	public EntrySapInstanceName(SetupProcess setupProcess) throws PssInternalException{
		super(setupProcess);
	}

	protected String getRequiredField() throws PssInternalException{
		return "instance-name";
	}

}
