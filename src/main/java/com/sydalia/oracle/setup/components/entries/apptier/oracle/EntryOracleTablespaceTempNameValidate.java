/*
 * Applies a syntax-priority check that oracle-tablespace-temp-name is within 30 characters.
 */
package com.sydalia.oracle.setup.components.entries.apptier.oracle;

import com.sydalia.infra.setup.core.collection.entries.CollectionEntryPriority;
import com.sydalia.infra.setup.core.collection.entries.predefined.CollectionEntryNoResponse;
import com.sydalia.infra.setup.core.process.SetupProcess;
import com.sydalia.shared.exception.PssInternalException;

public class EntryOracleTablespaceTempNameValidate extends CollectionEntryNoResponse {

	public EntryOracleTablespaceTempNameValidate(SetupProcess setupProcess) throws PssInternalException {
		super(setupProcess);
		
		addScope("oracle-tablespace-temp-name");
	}

	@Override
	protected CollectionEntryPriority getPriority() throws PssInternalException {
		return CollectionEntryPriority.SYNTAX;
	}

	@Override
	protected void execute() throws PssInternalException {
		// The limit matches the permanent tablespace name check, and the _TMP suffix in the
		// default counts toward it.
		getParameters().validateLength("oracle-tablespace-temp-name", true, 30);
	}
}
