/*
 * Detects the editable "vmware-center-use-ssl-configuration" flag and defaults it to true.
 * EntryVmwareUseClientCertificationValidate reads this flag to decide whether to check the
 * certificate flag.
 */
package com.sydalia.insight.setup.components.entries.apptier.vc;

import com.sydalia.infra.setup.core.collection.entries.predefined.detectors.CollectionEntryDetectOneField;
import com.sydalia.infra.setup.core.process.SetupProcess;
import com.sydalia.shared.exception.PssInternalException;

public class EntryVmwareUseSSL extends CollectionEntryDetectOneField
{
	public EntryVmwareUseSSL(SetupProcess setupProcess) throws PssInternalException
	{
		super(setupProcess);
	}

	@Override
	protected String getRequiredField() throws PssInternalException
	{
		return "vmware-center-use-ssl-configuration";
	}

	@Override
	protected boolean isAllowEditChange() throws PssInternalException
	{
		return true;
	}

	@Override
	protected void handleDefaults() throws PssInternalException
	{
		// With SSL on by default, the certificate-flag validation runs unless the user turns SSL
		// off.
		getDefaults().setDefaultValue("vmware-center-use-ssl-configuration", true);
	}
}
