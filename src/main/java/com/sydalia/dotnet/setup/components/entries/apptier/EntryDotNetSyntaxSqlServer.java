/*
 * Checks the SQL Server settings of a .NET app-tier setup, and only when the instance type is SQL.
 * The constructor registers the five parameters it reads as scopes. isMandatory narrows the
 * inherited rule to the SQL type. execute requires the user, the instance and the encrypted
 * password to be non-empty. It then checks the chosen database names against the names found by
 * the EntryDotNetDetectSqlDatabases entry in the same entry collection.
 */
package com.sydalia.dotnet.setup.components.entries.apptier;

import com.sydalia.dotnet.setup.components.types.DotNetInstanceType;
import com.sydalia.infra.setup.core.collection.entries.CollectionEntryPriority;
import com.sydalia.infra.setup.core.collection.entries.predefined.CollectionEntryNoResponse;
import com.sydalia.infra.setup.core.parameter.SetupParameters;
import com.sydalia.infra.setup.core.process.SetupProcess;
import com.sydalia.shared.exception.PssInternalException;

import java.util.LinkedList;

public class EntryDotNetSyntaxSqlServer extends CollectionEntryNoResponse
{
	public EntryDotNetSyntaxSqlServer(SetupProcess setupProcess) throws PssInternalException
	{
		super(setupProcess);
		addScope("type");
		addScope("dbnames");
		addScope("sql-user");
		addScope("sql-encrypted-password");
		addScope("sql-instance");
	}

	@Override
	public boolean isMandatory() throws PssInternalException
	{
		// Both conditions must hold: the base class must find the entry mandatory, and the type
		// must equal the SQL constant; any other type gives false.
		if (super.isMandatory())
		{
			String type = getParameters().getParameterValue("type", true);
			if (DotNetInstanceType.SQL.equals(type))
				return true;
		}
		return false;
	}

	@Override
	protected void execute() throws PssInternalException
	{
		SetupParameters parameters = getParameters();
		String type = parameters.getParameterValue("type", true);
		// For other types execute does nothing, so the SQL parameters are not checked at all.
		if (DotNetInstanceType.SQL.equals(type))
		{
			parameters.validateNotEmpty("sql-user");
			parameters.validateNotEmpty("sql-instance");
			parameters.validateNotEmpty("sql-encrypted-password");

			// The allowed values for dbnames come from the first detection entry of that class
			// registered in this collection.
			EntryDotNetDetectSqlDatabases detectSqlDbs = getEntries().getFirstEntryByClass(EntryDotNetDetectSqlDatabases.class);
			LinkedList<String> detetedDbNames = detectSqlDbs.getDetectedDbNames().getCrossAttributeValues("dbnames");
			parameters.validateCollection("dbnames", true, detetedDbNames, "dbnames");
		}
	}

	@Override
	protected CollectionEntryPriority getPriority() throws PssInternalException
	{
		return CollectionEntryPriority.SYNTAX;
	}

}
