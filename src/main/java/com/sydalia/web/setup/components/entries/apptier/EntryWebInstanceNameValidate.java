/*
 * Validates the instance name for non-cluster installs. After the inherited checks pass, it
 * rejects names that begin with a hyphen or contain a backslash, using message 17696.
 */
package com.sydalia.web.setup.components.entries.apptier;

import com.sydalia.infra.setup.core.collection.entries.predefined.apptier.EntryInstanceNameValidate;
import com.sydalia.infra.setup.core.process.SetupProcess;
import com.sydalia.shared.exception.InfraException;
import com.sydalia.shared.exception.PssInternalException;
import com.sydalia.shared.util.ui.UiMessage;

public class EntryWebInstanceNameValidate extends EntryInstanceNameValidate {

	public EntryWebInstanceNameValidate(SetupProcess setupProcess) throws PssInternalException {
		super(setupProcess);
		addScope("is-cluster");
	}

	@Override
	protected void execute() throws PssInternalException {
		// Cluster installs skip all validation here, including the inherited checks.
		if (getParameters().getParameterValueAsBoolean("is-cluster", true)) {
			return;
		}
		super.execute();
		String instanceName = getParameters().getParameterValue("instance-name", true);
		// For example, -web or a\b is rejected, while web1 passes.
		if (!instanceName.startsWith("-") && !instanceName.contains("\\")) {
			return;
		}
		throw new InfraException(getUiValidationErrorMessage());
	}

	@Override
	protected UiMessage getUiValidationErrorMessage() {
		return new UiMessage(17696);
	}
}
