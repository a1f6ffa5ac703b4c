/*
 * Collects the SAP user name as one always-enabled field with an empty default.
 */
package com.sydalia.sqlserver.setup.components.entries.sap;

import com.sydalia.infra.setup.core.collection.entries.predefined.detectors.CollectionEntryDetectOneField;
import com.sydalia.infra.setup.core.process.SetupProcess;
import com.sydalia.shared.exception.PssInternalException;

public class EntrySqlServerSapUser extends CollectionEntryDetectOneField
{
	public EntrySqlServerSapUser(SetupProcess process) throws PssInternalException
	{
		super(process);
	}

	@Override
	protected String getRequiredField() throws PssInternalException
	{
		return "sqlserver-sap-user";
	}

	@Override
	protected void handleDefaults() throws PssInternalException
	{
		// Left empty by default; validateNotEmpty in EntrySqlServerSapSyntax rejects that once
		// InterPoint is requested.
		getDefaults().setDefaultValue(getRequiredField(), "");
	}

	@Override
	protected boolean isEnabled() throws PssInternalException
	{
		return true;
	}
}
