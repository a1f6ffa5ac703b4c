/*
 * Checks the syntax of the tier name collected during setup, after any rerun exemption is ruled
 * out. The operation mode is read first, so a rerun-allowed setup returns before the name is ever
 * fetched or cast checks run.
 */
package com.sydalia.infra.setup.components.entries.apptier;

import com.sydalia.infra.parameters.Parameters;
import com.sydalia.infra.renamemove.core.server.ServerOperationMode;
import com.sydalia.infra.setup.core.collection.entries.CollectionEntryPriority;
import com.sydalia.infra.setup.core.collection.entries.predefined.CollectionEntryNoResponse;
import com.sydalia.infra.setup.core.entities.EntityTier;
import com.sydalia.infra.setup.core.process.SetupProcess;
import com.sydalia.infra.setup.core.process.SetupProcessTier;
import com.sydalia.shared.exception.PssInternalException;

public class EntryTierNameValidate extends CollectionEntryNoResponse {
	public EntryTierNameValidate(SetupProcess setupProcess) throws PssInternalException {
		super(setupProcess);
		// Scoping on "apptier-name" makes this check run again whenever the tier name changes.
		addScope("apptier-name");
	}
	
	@Override
	protected CollectionEntryPriority getPriority() throws PssInternalException {
		return CollectionEntryPriority.SYNTAX;
	}

	@Override
	protected void execute() throws PssInternalException {
		// The operation mode comes from the current parameters, so it follows whatever mode the
		// caller supplied.
		ServerOperationMode operationMode = ServerOperationMode.produce(getParameters());
		// Rerun-allowed operations skip tier name validation entirely.
		if (operationMode.isAllowRerun())
			return;
		
		// The cast assumes a tier setup process; any other process type throws ClassCastException.
		SetupProcessTier process = (SetupProcessTier) getSetupProcess();
		Parameters  parameters = getParameters();
		// verifyExists is true, so a missing tier name fails here instead of passing validation.
		String apptier = parameters.getParameterValue("apptier-name", /*verifyExists*/true);
		// The name is validated together with this instance's technology.
		EntityTier.validateName(apptier, null, process.getInstanceTechnology());
	}
}
