/*
 * Copies the collector server machine name into the instance-name parameter without asking the
 * user, so the instance takes the collector machine's name.
 */
package com.sydalia.insight.setup.components.entries.apptier.os;

import com.sydalia.infra.setup.core.collection.entries.CollectionEntryPriority;
import com.sydalia.infra.setup.core.collection.entries.predefined.CollectionEntryNoResponse;
import com.sydalia.infra.setup.core.process.SetupProcess;
import com.sydalia.shared.exception.PssInternalException;

public class EntryOsSetInstance extends CollectionEntryNoResponse
{
	public EntryOsSetInstance(SetupProcess process) throws PssInternalException
	{
		super(process);
		
		// Having the source parameter in scope makes this entry depend on
		// collector-server-machine-name having been collected.
		this.addScope("collector-server-machine-name");
	}
	
	@Override
	protected CollectionEntryPriority getPriority() throws PssInternalException
	{
		return CollectionEntryPriority.VALUES_BYPASS;
	}
	
	@Override
	protected void execute() throws PssInternalException
	{
		// setParameterAndForceDefaults writes the value read from collector-server-machine-name
		// under instance-name.
		this.setParameterAndForceDefaults("instance-name",this.getParameters().getParameterValue("collector-server-machine-name",true));
	}
}
