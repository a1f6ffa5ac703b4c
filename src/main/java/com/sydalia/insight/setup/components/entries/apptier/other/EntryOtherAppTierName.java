/*
 * Supplies the app-tier name of an Other app tier from the process's instance name instead of from
 * user input; the entry is disabled.
 */
package com.sydalia.insight.setup.components.entries.apptier.other;

import com.sydalia.infra.setup.components.entries.apptier.EntryAppTierName;
import com.sydalia.infra.setup.core.process.SetupProcess;
import com.sydalia.infra.setup.core.process.SetupProcessAppTier;
import com.sydalia.shared.exception.PssInternalException;

public class EntryOtherAppTierName extends EntryAppTierName
{
	public EntryOtherAppTierName(SetupProcess process) throws PssInternalException
	{
		super(process);
	}
	
	@Override
	protected boolean isEnabled() throws PssInternalException
	{
		return false;
	}
	
	@Override
	protected void handleDefaults() throws PssInternalException
	{
		// The cast requires the running process to be a SetupProcessAppTier; any other process
		// type throws ClassCastException here.
		SetupProcessAppTier process = (SetupProcessAppTier) this.getSetupProcess();

		String appTierName = process.getInstanceName();

		// The instance name is stored as the apptier-name default, so the two names match.
		this.getDefaults().setDefaultValue("apptier-name",appTierName,true);
	}
}
