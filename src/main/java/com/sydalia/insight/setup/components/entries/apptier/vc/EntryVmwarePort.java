/*
 * Detects the editable "vmware-center-port" parameter and defaults it to port 443.
 */
package com.sydalia.insight.setup.components.entries.apptier.vc;

import com.sydalia.infra.setup.core.collection.entries.predefined.detectors.CollectionEntryDetectOneField;
import com.sydalia.infra.setup.core.process.SetupProcess;
import com.sydalia.shared.exception.PssInternalException;

public class EntryVmwarePort extends CollectionEntryDetectOneField
{
	public EntryVmwarePort(SetupProcess setupProcess) throws PssInternalException
	{
		super(setupProcess);
	}

	@Override
	protected String getRequiredField() throws PssInternalException
	{
		return "vmware-center-port";
	}

	@Override
	protected boolean isAllowEditChange() throws PssInternalException
	{
		return true;
	}

	@Override
	protected void handleDefaults() throws PssInternalException
	{
		// 443 is the standard HTTPS port. It is stored as a string, unlike the boolean defaults
		// set by the SSL entries.
		getDefaults().setDefaultValue("vmware-center-port", "443");
	}
}
