/*
 * Setup collection entry that detects the single parameter "vmware-center-encrypted-password" and
 * answers true to the base class's edit-change check, so an existing value for this field may be
 * changed.
 */
package com.sydalia.insight.setup.components.entries.apptier.vc;

import com.sydalia.infra.setup.core.collection.entries.predefined.detectors.CollectionEntryDetectOneField;
import com.sydalia.infra.setup.core.process.SetupProcess;
import com.sydalia.shared.exception.PssInternalException;

public class EntryVmwareEncryptedPassword extends CollectionEntryDetectOneField
{
	public EntryVmwareEncryptedPassword(SetupProcess setupProcess) throws PssInternalException
	{
		super(setupProcess);
	}

	@Override
	protected String getRequiredField() throws PssInternalException
	{
		return "vmware-center-encrypted-password";
	}

	@Override
	protected boolean isAllowEditChange()
	{
		return true;
	}
}
