/*
 * Detects the editable "vmware-center-ssl-use-certificate" flag and defaults it to false, so no
 * client certificate is used unless one is chosen.
 */
package com.sydalia.insight.setup.components.entries.apptier.vc;

import com.sydalia.infra.setup.core.collection.entries.predefined.detectors.CollectionEntryDetectOneField;
import com.sydalia.infra.setup.core.process.SetupProcess;
import com.sydalia.shared.exception.PssInternalException;

public class EntryVmwareUseClientCertification extends CollectionEntryDetectOneField
{
	public EntryVmwareUseClientCertification(SetupProcess setupProcess) throws PssInternalException
	{
		super(setupProcess);
	}

	@Override
	protected String getRequiredField() throws PssInternalException
	{
		return "vmware-center-ssl-use-certificate";
	}

	@Override
	protected boolean isAllowEditChange() throws PssInternalException
	{
		return true;
	}

	@Override
	protected void handleDefaults() throws PssInternalException
	{
		// The default is the boolean false, not a string, which matches the validateBoolean check
		// in EntryVmwareUseClientCertificationValidate.
		getDefaults().setDefaultValue("vmware-center-ssl-use-certificate", false);
	}
}
