/*
 * Checks the "instance-name" parameter against a 255-character limit through the shared parameter
 * validation, asking the user nothing.
 */
package com.sydalia.infra.setup.components.entries.apptier;

import com.sydalia.infra.setup.core.collection.entries.predefined.CollectionEntryNoResponse;
import com.sydalia.infra.setup.core.process.SetupProcess;
import com.sydalia.shared.exception.PssInternalException;

public class EntryAppTierSyntaxMandatoryInstanceName extends CollectionEntryNoResponse
{
	public EntryAppTierSyntaxMandatoryInstanceName(SetupProcess setupProcess) throws PssInternalException
	{
		super(setupProcess);
		
		addScope("instance-name");
	}
	
	@Override
	protected void execute() throws PssInternalException
	{
		getParameters().validateLength("instance-name", true, 255);
	}
}
