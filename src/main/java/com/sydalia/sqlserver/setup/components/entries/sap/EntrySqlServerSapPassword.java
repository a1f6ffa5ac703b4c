/*
 * Collects the SAP user's password, stored in encrypted form, as one always-enabled field.
 */
package com.sydalia.sqlserver.setup.components.entries.sap;

import com.sydalia.infra.setup.core.collection.entries.predefined.detectors.CollectionEntryDetectOneField;
import com.sydalia.infra.setup.core.process.SetupProcess;
import com.sydalia.shared.exception.PssInternalException;
import com.sydalia.shared.util.encryption.I3Encrypt;

public class EntrySqlServerSapPassword extends CollectionEntryDetectOneField
{
	public EntrySqlServerSapPassword(SetupProcess process) throws PssInternalException
	{
		super(process);
	}

	@Override
	protected String getRequiredField() throws PssInternalException
	{
		return "sqlserver-sap-encrypted-password";
	}

	@Override
	protected void handleDefaults() throws PssInternalException
	{
		// The default goes through I3Encrypt as well, so even the default has the encrypted form
		// the field name calls for. EntrySqlServerVerifySap later passes this value on through
		// addPasswordLine.
		getDefaults().setDefaultValue(getRequiredField(), (new I3Encrypt()).encrypt(""));
	}

	@Override
	protected boolean isEnabled() throws PssInternalException
	{
		return true;
	}
}
