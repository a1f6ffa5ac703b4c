/*
 * Points the one-field detector base at "instance-name". The class name says system name, but the
 * field it uses is "instance-name".
 */
package com.sydalia.sap.setup.components.entries.apptier;

import com.sydalia.infra.setup.core.collection.entries.predefined.detectors.CollectionEntryDetectOneField;
import com.sydalia.infra.setup.core.process.SetupProcess;
import com.sydalia.shared.exception.PssInternalException;

/**
 * This entry detects the instance name field.
 */
public class EntrySapSystemName extends CollectionEntryDetectOneField {

	public EntrySapSystemName(SetupProcess setupProcess) throws PssInternalException {
		super(setupProcess);
	}

	@Override
	protected String getRequiredField() throws PssInternalException {
		return "instance-name";
	}

}
