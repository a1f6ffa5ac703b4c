package com.sydalia.oracle.setup.components.entries.apptier.oa;

import com.sydalia.infra.setup.core.collection.entries.CollectionEntryPriority;
import com.sydalia.infra.setup.core.collection.entries.predefined.CollectionEntryNoResponse;
import com.sydalia.infra.setup.core.process.SetupProcess;
import com.sydalia.shared.exception.PssInternalException;

/**
 * The collector server of an OA tier must be one of the servers EntryOaOracleInstanceServer offers:
 * a server that hosts an Oracle instance allowed as an OA inter point (case ignored).
 */
public class EntryOaOracleInstanceServerValidate extends CollectionEntryNoResponse
{
	public EntryOaOracleInstanceServerValidate(SetupProcess process) throws PssInternalException
	{
		super(process);
		addScope("detected-proxy-id");
		addScope("collector-server-machine-name");
	}

	@Override
	protected CollectionEntryPriority getPriority() throws PssInternalException
	{
		return CollectionEntryPriority.DEPENDENCIES;
	}

	@Override
	protected void execute() throws PssInternalException
	{
		getParameters().validateCollection("collector-server-machine-name", true, new EntryOaOracleInstanceServer(getSetupProcess()).getList(), false);
	}
}
