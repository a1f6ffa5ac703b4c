/*
 * Applies a syntax-priority check that install-psoft-extension holds a valid boolean.
 */
package com.sydalia.oracle.setup.components.entries.apptier.oracle;

import com.sydalia.infra.setup.core.collection.entries.CollectionEntryPriority;
import com.sydalia.infra.setup.core.collection.entries.predefined.CollectionEntryNoResponse;
import com.sydalia.infra.setup.core.process.SetupProcess;
import com.sydalia.shared.exception.PssInternalException;

public class EntryOracleSyntaxAddonPeoplesoft extends CollectionEntryNoResponse {

	public EntryOracleSyntaxAddonPeoplesoft(SetupProcess setupProcess) throws PssInternalException {
		super(setupProcess);
		
		addScope("install-psoft-extension");
	}

	@Override
	protected CollectionEntryPriority getPriority() throws PssInternalException {
		// SYNTAX priority groups this check with the other parameter-format validations.
		return CollectionEntryPriority.SYNTAX;
	}

	@Override
	protected void execute() throws PssInternalException {
		// The flag is only validated here; nothing reads its value.
		getParameters().validateBoolean("install-psoft-extension", true);
	}

}
