/*
 * Checks the syntax of every SAP connection parameter when InterPoint installation is requested.
 * isMandatory holds only when the inherited rule holds and install-sap-inter-point is true, and a
 * missing answer counts as false. execute then requires a non-empty system name, application
 * server, user and encrypted password, and an integer client id and system number. The SYNTAX
 * priority groups these checks with the other syntax entries.
 */
package com.sydalia.sqlserver.setup.components.entries.sap;

import com.sydalia.infra.setup.core.collection.entries.CollectionEntryPriority;
import com.sydalia.infra.setup.core.collection.entries.predefined.CollectionEntryNoResponse;
import com.sydalia.infra.setup.core.parameter.SetupParameters;
import com.sydalia.infra.setup.core.process.SetupProcess;
import com.sydalia.shared.exception.PssInternalException;

public class EntrySqlServerSapSyntax extends CollectionEntryNoResponse
{
	public EntrySqlServerSapSyntax(SetupProcess process) throws PssInternalException
	{
		super(process);
		// The scope lists the answer flag plus all six SAP fields that execute checks.
		addScope("install-sap-inter-point");
		addScope("sqlserver-sap-default-application-server");
		addScope("sqlserver-sap-user");
		addScope("sqlserver-sap-encrypted-password");
		addScope("sqlserver-sap-system-name");
		addScope("sqlserver-sap-system-number");
		addScope("sqlserver-sap-client-id");
	}


	@Override
	public boolean isMandatory() throws PssInternalException
	{
		if (!super.isMandatory())
			return false;

		// The false default keeps the entry optional when the add-on question was never answered.
		if (getParameters().getParameterValueAsBooleanWithDefault("install-sap-inter-point", false))
			return true;

		return false;
	}

	@Override
	protected void execute() throws PssInternalException
	{
		SetupParameters parameters = getParameters();

		boolean doInterpoint = parameters.getParameterValueAsBoolean("install-sap-inter-point", true);

		// With the flag false no SAP field is checked, so empty defaults are accepted.
		if (doInterpoint)
		{
			parameters.validateNotEmpty("sqlserver-sap-system-name");
			parameters.validateNotEmpty("sqlserver-sap-default-application-server");
			parameters.validateNotEmpty("sqlserver-sap-user");
			parameters.validateNotEmpty("sqlserver-sap-encrypted-password");
			// Client id and system number must be integers, so 100 passes while a value such as 1A
			// fails.
			parameters.validateInteger("sqlserver-sap-client-id", true);

			parameters.validateInteger("sqlserver-sap-system-number", true);
		}
	}

	@Override
	protected CollectionEntryPriority getPriority() throws PssInternalException
	{
		return CollectionEntryPriority.SYNTAX;
	}
}
