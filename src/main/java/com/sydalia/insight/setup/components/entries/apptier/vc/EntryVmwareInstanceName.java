/*
 * Detects the "instance-name" parameter and defaults it to the machine name already chosen for the
 * instance server.
 */
package com.sydalia.insight.setup.components.entries.apptier.vc;

import com.sydalia.infra.setup.core.collection.entries.predefined.detectors.CollectionEntryDetectOneField;
import com.sydalia.infra.setup.core.process.SetupProcess;
import com.sydalia.shared.exception.PssInternalException;

public class EntryVmwareInstanceName extends CollectionEntryDetectOneField
{
	public EntryVmwareInstanceName(SetupProcess setupProcess) throws PssInternalException
	{
		super(setupProcess);
		// Puts the machine-name parameter in this entry's scope, because handleDefaults reads that
		// parameter.
		addScope("instance-server-machine-name");
	}

	@Override
	protected String getRequiredField() throws PssInternalException
	{
		return "instance-name";
	}
	
	@Override
	protected void handleDefaults() throws PssInternalException
	{
		String name = getParameters().getParameterValue("instance-server-machine-name" , true);
		// The instance name is set to the machine name and forced as the default, so a machine
		// "vc01" yields the instance name "vc01".
		setParameterAndForceDefaults("instance-name", name);
	}
}
