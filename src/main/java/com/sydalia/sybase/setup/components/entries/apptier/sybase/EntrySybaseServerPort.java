/*
 * Collects the Sybase server port as a single field through the inherited one-field detector and
 * leaves it open to edit changes; the verifier passes this value to its script as the port.
 */
package com.sydalia.sybase.setup.components.entries.apptier.sybase;

import com.sydalia.infra.setup.core.collection.entries.predefined.detectors.CollectionEntryDetectOneField;
import com.sydalia.infra.setup.core.process.SetupProcess;
import com.sydalia.shared.exception.PssInternalException;

public class EntrySybaseServerPort extends CollectionEntryDetectOneField {

	public EntrySybaseServerPort(SetupProcess setupProcess) throws PssInternalException {
		super(setupProcess);
	}

	protected String getRequiredField() throws PssInternalException {
		return "sybase-port";
	}

	protected boolean isAllowEditChange() throws PssInternalException {
		return true;
	}
}
