/*
 * Requires "sap-encrypted-password" to be non-empty by passing the check to
 * SetupParameters.validateNotEmpty. The entry's scope is that single parameter.
 */
package com.sydalia.sap.setup.components.entries.apptier;

import com.sydalia.infra.setup.core.collection.entries.predefined.CollectionEntryNoResponse;
import com.sydalia.infra.setup.core.process.SetupProcess;
import com.sydalia.shared.exception.PssInternalException;

public class EntrySapUserPasswordValidate extends CollectionEntryNoResponse {

	public EntrySapUserPasswordValidate(SetupProcess setupProcess) throws PssInternalException {
		super(setupProcess);
		addScope("sap-encrypted-password");
	}

	@Override
	protected void execute() throws PssInternalException {
		getParameters().validateNotEmpty("sap-encrypted-password");
	}

}
