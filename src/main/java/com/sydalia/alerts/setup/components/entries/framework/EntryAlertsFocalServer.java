/*
 * Copies the pw server machine name into the default for "alerts-server-machine-name", so the
 * alerts focal is offered on the same machine as pw. The entry is scoped to the pw server
 * parameter and is not mandatory.
 */
package com.sydalia.alerts.setup.components.entries.framework;

import com.sydalia.infra.setup.core.collection.entries.predefined.CollectionEntryNoResponse;
import com.sydalia.infra.setup.core.process.SetupProcess;
import com.sydalia.shared.exception.PssInternalException;

public class EntryAlertsFocalServer extends CollectionEntryNoResponse
{
	public EntryAlertsFocalServer(SetupProcess setupProcess) throws PssInternalException
	{
		super(setupProcess);
		addScope("pw-server-machine-name");
	}

	@Override
	protected void execute() throws PssInternalException
	{
		String pwServerMachine = getParameters().getParameterValue("pw-server-machine-name", true);
		getDefaults().setDefaultValue("alerts-server-machine-name", pwServerMachine);
	}
	
	@Override
	protected boolean isMandatory() throws PssInternalException
	{
		return false;
	}
}
