/*
 * Validates the instance server name with the same name rule used for the collector server. The
 * parameter name is not fixed: it comes from the app-tier process both when declaring scope and
 * when reading the value, so the two always refer to the same parameter.
 */
package com.sydalia.infra.setup.components.entries.apptier;

import com.sydalia.infra.setup.core.collection.entries.CollectionEntryPriority;
import com.sydalia.infra.setup.core.collection.entries.predefined.CollectionEntryNoResponse;
import com.sydalia.infra.setup.core.process.SetupProcess;
import com.sydalia.infra.setup.core.process.SetupProcessAppTier;
import com.sydalia.infra.setup.core.server.ServerParameters;
import com.sydalia.shared.exception.PssInternalException;

public class EntryAppTierSyntaxMandatoryInstanceServer extends CollectionEntryNoResponse
{
	public EntryAppTierSyntaxMandatoryInstanceServer(SetupProcess setupProcess) throws PssInternalException
	{
		super(setupProcess);
		
		SetupProcessAppTier process = (SetupProcessAppTier)setupProcess;
		addScope(process.getInstanceServerNameParameterName());
	}
	
	@Override
	protected CollectionEntryPriority getPriority() throws PssInternalException
	{
		// Reports SYNTAX priority, unlike the instance-name and collector-server checks, which
		// keep the inherited priority.
		return CollectionEntryPriority.SYNTAX;
	}
	
	@Override
	protected void execute() throws PssInternalException
	{
		SetupProcessAppTier process = (SetupProcessAppTier)getSetupProcess();
		String instanceServer = getParameters().getParameterValue(process.getInstanceServerNameParameterName(), true);
		ServerParameters.validateName(instanceServer);
	}
}
