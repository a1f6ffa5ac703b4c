/*
 * Reads the collector server machine name and hands it to ServerParameters.validateName, which
 * decides whether the name is acceptable; the entry asks the user nothing and keeps the inherited
 * priority.
 */
package com.sydalia.infra.setup.components.entries.apptier;

import com.sydalia.infra.setup.core.collection.entries.predefined.CollectionEntryNoResponse;
import com.sydalia.infra.setup.core.process.SetupProcess;
import com.sydalia.infra.setup.core.server.ServerParameters;
import com.sydalia.shared.exception.PssInternalException;

/**
 * Validates the mandatory collector server machine name parameter.
 */

public class EntryAppTierSyntaxMandatoryCollectorServer extends CollectionEntryNoResponse
{
	public EntryAppTierSyntaxMandatoryCollectorServer(SetupProcess setupProcess) throws PssInternalException
	{
		super(setupProcess);
		
		addScope("collector-server-machine-name");
		
	}

	@Override
	protected void execute() throws PssInternalException
	{
		// Uses the same name rule as the instance server check, so both server names follow one
		// syntax.
		String collectorServer = getParameters().getParameterValue("collector-server-machine-name", true);
		ServerParameters.validateName(collectorServer);
	}
}
