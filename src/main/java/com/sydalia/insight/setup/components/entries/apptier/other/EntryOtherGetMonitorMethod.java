/*
 * One-field detector for other-monitor-method. It defaults to the local method, and it is disabled
 * and not changeable while the setup process runs in SetupModeEdit.
 */
package com.sydalia.insight.setup.components.entries.apptier.other;

import com.sydalia.infra.setup.core.collection.entries.predefined.detectors.CollectionEntryDetectOneField;
import com.sydalia.infra.setup.core.process.SetupProcess;
import com.sydalia.infra.setup.core.types.mode.SetupModeEdit;
import com.sydalia.insight.setup.components.types.OtherMonitorMethodEnum;
import com.sydalia.shared.exception.PssInternalException;

public class EntryOtherGetMonitorMethod extends CollectionEntryDetectOneField
{
	public EntryOtherGetMonitorMethod(SetupProcess process) throws PssInternalException
	{
		super(process);
	}

	@Override
	protected String getRequiredField() throws PssInternalException
	{
		return "other-monitor-method";
	}

	@Override
	protected void handleDefaults() throws PssInternalException
	{
		// The default is stored as the enum constant's string form, which is the text
		// EntryOtherGetServers compares against.
		getDefaults().setDefaultValue("other-monitor-method", OtherMonitorMethodEnum.MONITOR_METHOD_LOCAL.toString());
	}
	
	@Override
	protected boolean isAllowEditChange() throws PssInternalException
	{
		return false;
	}

	@Override
	protected boolean isEnabled() throws PssInternalException
	{
		// In edit mode the entry is disabled, and together with isAllowEditChange returning false
		// the method cannot be changed there; every other mode enables it.
		if(getSetupProcess().getMode()instanceof SetupModeEdit)
		{
			return false;
		}
		return true;
	}
}
