/*
 * Collects the default SAP application server for the SQL Server InterPoint setup as one
 * always-enabled field with an empty default.
 */
package com.sydalia.sqlserver.setup.components.entries.sap;

import com.sydalia.infra.setup.core.collection.entries.predefined.detectors.CollectionEntryDetectOneField;
import com.sydalia.infra.setup.core.process.SetupProcess;
import com.sydalia.shared.exception.PssInternalException;

public class EntrySqlServerSapApplicationServer extends CollectionEntryDetectOneField
{
	public EntrySqlServerSapApplicationServer(SetupProcess process) throws PssInternalException
	{
		super(process);
	}

	@Override
	protected String getRequiredField() throws PssInternalException
	{
		return "sqlserver-sap-default-application-server";
	}

	@Override
	protected void handleDefaults() throws PssInternalException
	{
		// Left empty by default; EntrySqlServerSapSyntax rejects an empty value once InterPoint is
		// requested.
		getDefaults().setDefaultValue(getRequiredField(), "");
	}

	@Override
	protected boolean isEnabled() throws PssInternalException
	{
		return true;
	}
}
