/*
 * Collects the SAP client id as one always-enabled field with an empty default.
 */
package com.sydalia.sqlserver.setup.components.entries.sap;

import com.sydalia.infra.setup.core.collection.entries.predefined.detectors.CollectionEntryDetectOneField;
import com.sydalia.infra.setup.core.process.SetupProcess;
import com.sydalia.shared.exception.PssInternalException;

public class EntrySqlServerSapClientId extends CollectionEntryDetectOneField
{
	public EntrySqlServerSapClientId(SetupProcess process) throws PssInternalException
	{
		super(process);
	}

	@Override
	protected String getRequiredField() throws PssInternalException
	{
		return "sqlserver-sap-client-id";
	}

	@Override
	protected void handleDefaults() throws PssInternalException
	{
		// EntrySqlServerSapSyntax checks this value as an integer when InterPoint is requested.
		getDefaults().setDefaultValue(getRequiredField(), "");
	}

	@Override
	protected boolean isEnabled() throws PssInternalException
	{
		return true;
	}
}
