/*
 * Optional setup entry with no user response. It copies the pw server machine name into the
 * default for insight-server-machine-name, so the focal insight server defaults to the pw server's
 * machine.
 */
package com.sydalia.insight.setup.components.entries.framework;

import com.sydalia.infra.setup.core.collection.entries.predefined.CollectionEntryNoResponse;
import com.sydalia.infra.setup.core.process.SetupProcess;
import com.sydalia.shared.exception.PssInternalException;

public class EntryInsightFocalServer extends CollectionEntryNoResponse
{
	public EntryInsightFocalServer(SetupProcess setupProcess) throws PssInternalException
	{
		super(setupProcess);
        addScope("pw-server-machine-name");
	}

	@Override
	protected void execute() throws PssInternalException
	{
	    // The value is only written as a default, so the insight server parameter is not set
	    // outright here.
	    String serverName = getParameters().getParameterValue("pw-server-machine-name", true);
		getDefaults().setDefaultValue("insight-server-machine-name", serverName);
	}

    @Override
    protected boolean isMandatory() throws PssInternalException
    {
        return false;
    }
}
