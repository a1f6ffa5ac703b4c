/*
 * Defines a setup entry that, when executed, checks through validateNotEmpty that the process
 * parameters hold a non-empty focal-server-machine-name value.
 */
package com.sydalia.infra.setup.components.entries.focals;

import com.sydalia.infra.setup.core.collection.entries.predefined.EntryRequiredComponent;
import com.sydalia.infra.setup.core.process.SetupProcess;
import com.sydalia.shared.exception.PssInternalException;

/**
 * Syntax entry that requires focal-server-machine-name to be present and non-empty.
 */
public class EntrySetupProcessIndepthFocalSyntax extends EntryRequiredComponent {

	public EntrySetupProcessIndepthFocalSyntax(SetupProcess process) throws PssInternalException {
		super(process);
		// The scope names the same parameter that execute validates, so the two strings must stay
		// in step.
		addScope("focal-server-machine-name");
	}

	@Override
	protected void execute() throws PssInternalException {
		// focalserver machine name mandatory
		getParameters().validateNotEmpty("focal-server-machine-name");
	}

}
