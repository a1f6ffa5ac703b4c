/*
 * A syntax-priority check, scoped to db2-database, that passes that field to the parameters'
 * not-empty validation and gives no response of its own.
 */
package com.sydalia.db2.setup.components.entries.apptier;

import com.sydalia.infra.setup.core.collection.entries.CollectionEntryPriority;
import com.sydalia.infra.setup.core.collection.entries.predefined.CollectionEntryNoResponse;
import com.sydalia.infra.setup.core.process.SetupProcess;
import com.sydalia.shared.exception.PssInternalException;

public class EntryDb2DatabaseSyntax extends CollectionEntryNoResponse
{

	public EntryDb2DatabaseSyntax(SetupProcess p_setupProcess) throws PssInternalException
	{
		super( p_setupProcess );
		addScope( "db2-database" );
	}

	@Override
	protected void execute() throws PssInternalException
	{
		// Only emptiness is checked here. Whether the name is one of the detected databases is not
		// tested.
		getParameters().validateNotEmpty( "db2-database" );
	}

	@Override
	protected CollectionEntryPriority getPriority() throws PssInternalException
	{
		return CollectionEntryPriority.SYNTAX;
	}

}
