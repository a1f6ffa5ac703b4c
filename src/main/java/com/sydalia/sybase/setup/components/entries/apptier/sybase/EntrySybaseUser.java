/*
 * Collects the Sybase user name as one editable field through the inherited one-field detector;
 * the instance verifier later reads it and sends it to the verification script as the username
 * line.
 */
package com.sydalia.sybase.setup.components.entries.apptier.sybase;

import com.sydalia.infra.setup.core.collection.entries.predefined.detectors.CollectionEntryDetectOneField;
import com.sydalia.infra.setup.core.process.SetupProcess;
import com.sydalia.shared.exception.PssInternalException;

public class EntrySybaseUser extends CollectionEntryDetectOneField {

	public EntrySybaseUser(SetupProcess setupProcess) throws PssInternalException {
		super(setupProcess);
	}

	protected String getRequiredField() throws PssInternalException {
		return "sybase-i3-user";
	}

	protected boolean isAllowEditChange() throws PssInternalException {
		return true;
	}
}
