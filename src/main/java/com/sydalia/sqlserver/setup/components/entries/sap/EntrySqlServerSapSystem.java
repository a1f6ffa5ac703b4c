/*
 * Collects the SAP system name as one always-enabled field with an empty default.
 */
package com.sydalia.sqlserver.setup.components.entries.sap;

import com.sydalia.infra.setup.core.collection.entries.predefined.detectors.CollectionEntryDetectOneField;
import com.sydalia.infra.setup.core.process.SetupProcess;
import com.sydalia.shared.exception.PssInternalException;

public class EntrySqlServerSapSystem extends CollectionEntryDetectOneField
{
	public EntrySqlServerSapSystem(SetupProcess process) throws PssInternalException
	{
		super(process);
	}

	@Override
	protected String getRequiredField() throws PssInternalException
	{
		return "sqlserver-sap-system-name";
	}

	@Override
	protected void handleDefaults() throws PssInternalException
	{
		// EntrySqlServerSapSystemFix later upper-cases whatever value ends up here.
		// EntrySqlServerSapSyntax rejects an empty value when InterPoint is requested.
		getDefaults().setDefaultValue(getRequiredField(), "");
	}

	@Override
	protected boolean isEnabled() throws PssInternalException
	{
		return true;
	}
}
