/*
 * Collects the Sybase instance name as a single field handled by the inherited one-field detector,
 * and disallows edit changes so the detected value cannot be altered by editing.
 */
package com.sydalia.sybase.setup.components.entries.apptier.sybase;

import com.sydalia.infra.setup.core.collection.entries.predefined.detectors.CollectionEntryDetectOneField;
import com.sydalia.infra.setup.core.process.SetupProcess;
import com.sydalia.shared.exception.PssInternalException;

public class EntrySybaseInstanceNameSuffix extends CollectionEntryDetectOneField {

	public EntrySybaseInstanceNameSuffix(SetupProcess setupProcess) throws PssInternalException {
		super(setupProcess);
	}

	protected String getRequiredField() throws PssInternalException {
		return "sybase-instance-name";
	}

	protected boolean isAllowEditChange() throws PssInternalException {
		return false;
	}
}
