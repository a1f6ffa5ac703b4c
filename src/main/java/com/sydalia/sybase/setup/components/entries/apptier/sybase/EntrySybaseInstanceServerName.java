/*
 * Collects the machine name of the server hosting the Sybase instance as one detected field
 * through the inherited one-field detector, with edit changes disallowed so the detected value
 * stays fixed.
 */
package com.sydalia.sybase.setup.components.entries.apptier.sybase;

import com.sydalia.infra.setup.core.collection.entries.predefined.detectors.CollectionEntryDetectOneField;
import com.sydalia.infra.setup.core.process.SetupProcess;
import com.sydalia.shared.exception.PssInternalException;

public class EntrySybaseInstanceServerName extends CollectionEntryDetectOneField {

	public EntrySybaseInstanceServerName(SetupProcess setupProcess) throws PssInternalException {
		super(setupProcess);
	}

	protected String getRequiredField() throws PssInternalException {
		return "instance-server-machine-name";
	}

	protected boolean isAllowEditChange() throws PssInternalException {
		return false;
	}
}
