/*
 * Checks the chosen "environment-name" with EntityApplication.validateName at SYNTAX priority, as
 * a non-mandatory entry that collects no response.
 */
package com.sydalia.infra.setup.components.entries.apptier;

import com.sydalia.infra.parameters.Parameters;
import com.sydalia.infra.setup.core.collection.entries.CollectionEntryPriority;
import com.sydalia.infra.setup.core.collection.entries.predefined.CollectionEntryNoResponse;
import com.sydalia.infra.setup.core.entities.EntityApplication;
import com.sydalia.infra.setup.core.process.SetupProcess;
import com.sydalia.shared.exception.PssInternalException;

public class EntryTierApplicationNameValidate extends CollectionEntryNoResponse {
	public EntryTierApplicationNameValidate(SetupProcess setupProcess) throws PssInternalException {
		super(setupProcess);
		addScope("environment-name");
	}
   
	@Override
	protected boolean isMandatory() throws PssInternalException {
		return false;
	}

	@Override
	protected CollectionEntryPriority getPriority() throws PssInternalException {
		return CollectionEntryPriority.SYNTAX;
	}

	@Override
	protected void execute() throws PssInternalException {
		Parameters parameters = getParameters();
		// verifyExists is true, so the name must already be collected; any rejection from
		// validateName propagates out of execute unchanged.
		String name = parameters.getParameterValue("environment-name", /*verifyExists*/true);
		EntityApplication.validateName(name);
	}
}
