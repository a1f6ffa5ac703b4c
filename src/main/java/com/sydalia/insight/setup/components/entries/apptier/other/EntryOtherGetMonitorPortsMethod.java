/*
 * One-field detector for other-monitor-ports; its default is the static ports choice, and the
 * value may be changed when an existing setup is edited.
 */
package com.sydalia.insight.setup.components.entries.apptier.other;

import com.sydalia.infra.setup.core.collection.entries.predefined.detectors.CollectionEntryDetectOneField;
import com.sydalia.infra.setup.core.process.SetupProcess;
import com.sydalia.insight.setup.components.types.OtherMonitorPortsEnum;
import com.sydalia.shared.exception.PssInternalException;

public class EntryOtherGetMonitorPortsMethod extends CollectionEntryDetectOneField
{
	public EntryOtherGetMonitorPortsMethod(SetupProcess process) throws PssInternalException
	{
		super(process);
	}
	
	@Override
	protected boolean isAllowEditChange() throws PssInternalException
	{
		return true;
	}
	
	@Override
	protected String getRequiredField() throws PssInternalException
	{
		return "other-monitor-ports";
	}
	
	@Override
	protected void handleDefaults() throws PssInternalException
	{
		// The default is written as the string form of MONITOR_PORTS_STATIC.
		getDefaults().setDefaultValue("other-monitor-ports", OtherMonitorPortsEnum.MONITOR_PORTS_STATIC.toString());
	}
}
