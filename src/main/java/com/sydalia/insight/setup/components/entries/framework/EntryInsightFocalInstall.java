/*
 * Setup entry that asks the user nothing: when the setup process runs it, it only records true as
 * the default for the install-insight parameter. Later entries that read that flag then see the
 * insight installation enabled.
 */
package com.sydalia.insight.setup.components.entries.framework;

import com.sydalia.infra.setup.core.collection.entries.predefined.CollectionEntryNoResponse;
import com.sydalia.infra.setup.core.process.SetupProcess;
import com.sydalia.shared.exception.PssInternalException;

public class EntryInsightFocalInstall extends CollectionEntryNoResponse
{
	public EntryInsightFocalInstall(SetupProcess setupProcess) throws PssInternalException
	{
		super(setupProcess);
	}

	@Override
	protected void execute() throws PssInternalException
	{
        getDefaults().setDefaultValue("install-insight",true);
	}
}
