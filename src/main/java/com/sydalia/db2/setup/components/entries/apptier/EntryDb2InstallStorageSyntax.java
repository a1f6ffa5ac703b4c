package com.sydalia.db2.setup.components.entries.apptier;

import com.sydalia.infra.setup.core.collection.entries.CollectionEntryPriority;
import com.sydalia.infra.setup.core.collection.entries.predefined.CollectionEntryNoResponse;
import com.sydalia.infra.setup.core.process.SetupProcess;
import com.sydalia.shared.exception.PssInternalException;

/**
 * Reacts to the install-storage answer and decides whether symmetric-api-path keeps its default
 * value.
 */
public class EntryDb2InstallStorageSyntax extends CollectionEntryNoResponse
{

	public EntryDb2InstallStorageSyntax(SetupProcess p_setupProcess) throws PssInternalException
	{
		super( p_setupProcess );
		addScope( "install-storage" );
	}

	@Override
	protected void execute() throws PssInternalException
	{
		// When the answer is false, the symmetric-api-path default is left unchanged.
		if ( getParameters().getParameterValueAsBoolean( "install-storage", true ) )
		{
			// Only if user choose to install storage remove the default value of the field else no need to do that
			getDefaults().removeDefaultValue( "symmetric-api-path" );
		}
	}

	@Override
	protected CollectionEntryPriority getPriority() throws PssInternalException
	{
		return CollectionEntryPriority.SYNTAX;
	}

}
