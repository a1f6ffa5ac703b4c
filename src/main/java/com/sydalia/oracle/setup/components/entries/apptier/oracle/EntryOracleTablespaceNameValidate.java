/*
 * Applies a syntax-priority check that oracle-tablespace-name is within 30 characters.
 */
package com.sydalia.oracle.setup.components.entries.apptier.oracle;

import com.sydalia.infra.setup.core.collection.entries.CollectionEntryPriority;
import com.sydalia.infra.setup.core.collection.entries.predefined.CollectionEntryNoResponse;
import com.sydalia.infra.setup.core.process.SetupProcess;
import com.sydalia.shared.exception.PssInternalException;

public class EntryOracleTablespaceNameValidate extends CollectionEntryNoResponse {

	public EntryOracleTablespaceNameValidate(SetupProcess setupProcess) throws PssInternalException {
		super(setupProcess);
		
		addScope("oracle-tablespace-name");
	}

	@Override
	protected CollectionEntryPriority getPriority() throws PssInternalException {
		return CollectionEntryPriority.SYNTAX;
	}

	@Override
	protected void execute() throws PssInternalException {
		// The 30 limit also applies to the default; a user name longer than 30 characters makes
		// the default fail this check.
		getParameters().validateLength("oracle-tablespace-name", true, 30);
	}
}
