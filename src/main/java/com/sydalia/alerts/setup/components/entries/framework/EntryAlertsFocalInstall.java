/*
 * Sets the "install-alerts" default to true when this collection entry runs, so later setup steps
 * that read the parameter see alerts installation selected unless a value is given.
 */
package com.sydalia.alerts.setup.components.entries.framework;

import com.sydalia.infra.setup.core.collection.entries.predefined.CollectionEntryNoResponse;
import com.sydalia.infra.setup.core.process.SetupProcess;
import com.sydalia.shared.exception.PssInternalException;

public class EntryAlertsFocalInstall extends CollectionEntryNoResponse
{
	public EntryAlertsFocalInstall(SetupProcess setupProcess) throws PssInternalException
	{
		super(setupProcess);
	}

	@Override
	protected void execute() throws PssInternalException
	{
		getDefaults().setDefaultValue("install-alerts", true);
	}
}
