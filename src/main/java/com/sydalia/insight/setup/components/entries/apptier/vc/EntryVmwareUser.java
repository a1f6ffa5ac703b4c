/*
 * Detects the editable "vmware-center-user" parameter, one of the credentials that
 * EntryVmwareVerifyInstance passes to its verification script.
 */
package com.sydalia.insight.setup.components.entries.apptier.vc;

import com.sydalia.infra.setup.core.collection.entries.predefined.detectors.CollectionEntryDetectOneField;
import com.sydalia.infra.setup.core.process.SetupProcess;
import com.sydalia.shared.exception.PssInternalException;

public class EntryVmwareUser extends CollectionEntryDetectOneField
{
	public EntryVmwareUser(SetupProcess setupProcess) throws PssInternalException
	{
		super(setupProcess);
	}

	@Override
	protected String getRequiredField() throws PssInternalException
	{
		return "vmware-center-user";
	}

	@Override
	protected boolean isAllowEditChange() throws PssInternalException
	{
		return true;
	}
}
