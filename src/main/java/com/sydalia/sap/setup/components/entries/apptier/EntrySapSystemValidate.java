/*
 * Rejects a "sap-system" value unless every character passes EntryInstanceNameValidate's letter or
 * digit test and the length is three. A failure throws an InfraException with error number 17690
 * that carries the rejected value. It runs at SYNTAX priority.
 */
package com.sydalia.sap.setup.components.entries.apptier;

import com.sydalia.infra.setup.core.collection.entries.CollectionEntryPriority;
import com.sydalia.infra.setup.core.collection.entries.predefined.CollectionEntryNoResponse;
import com.sydalia.infra.setup.core.collection.entries.predefined.apptier.EntryInstanceNameValidate;
import com.sydalia.infra.setup.core.process.SetupProcess;
import com.sydalia.shared.exception.InfraException;
import com.sydalia.shared.exception.PssInternalException;

public class EntrySapSystemValidate extends CollectionEntryNoResponse {

	public EntrySapSystemValidate(SetupProcess setupProcess) throws PssInternalException {
		super(setupProcess);
		addScope("sap-system");
	}

	@Override
	protected CollectionEntryPriority getPriority() throws PssInternalException {
		return CollectionEntryPriority.SYNTAX;
	}

	@Override
	protected void execute() throws PssInternalException {

		String paramValue = getParameters().getParameterValue("sap-system", true);
		boolean ok = true;
		// The scan stops at the first bad character. "AB1" passes, and "AB-" fails at index 2.
		// "ABCD" passes the scan but fails the length test below. An empty string skips the loop
		// and then fails on length.
		for (int i = 0; i < paramValue.length(); i++) {
			char c = paramValue.charAt(i);
			if (!(EntryInstanceNameValidate.isLetter(c) || EntryInstanceNameValidate.isDigit(c))) {
				ok = false;
				break;
			}
		}
		// the system name must be exactly three letters or digits
		if (ok && paramValue.length() == 3)
			return;
		// The rejected value is attached as "system-name" so that the error message can show it.
		InfraException ex = new InfraException(null, "invalid system name");
		ex.setErrorNumber(17690);
		ex.setParameter("system-name", paramValue);
		throw ex;
	}
}
