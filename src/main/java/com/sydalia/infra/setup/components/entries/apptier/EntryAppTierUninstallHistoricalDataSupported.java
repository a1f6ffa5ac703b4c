/*
 * Sets the "historical-data-supported" field during uninstall only, from whether the instance
 * technology supports showing historical data. The same technology flag both enables the field and
 * supplies its default, so an unsupported technology disables it and defaults it to false.
 * isUnmonitorSupported is reused by the show-historical-data entry.
 */
package com.sydalia.infra.setup.components.entries.apptier;

import com.sydalia.infra.setup.core.collection.entries.predefined.detectors.CollectionEntryDetectOneField;
import com.sydalia.infra.setup.core.process.SetupProcess;
import com.sydalia.infra.setup.core.process.SetupProcessAppTier;
import com.sydalia.infra.setup.core.types.mode.SetupMode;
import com.sydalia.infra.setup.core.types.mode.SetupModeUninstall;
import com.sydalia.shared.exception.PssInternalException;

public class EntryAppTierUninstallHistoricalDataSupported extends CollectionEntryDetectOneField
{
	public EntryAppTierUninstallHistoricalDataSupported(SetupProcess setupProcess) throws PssInternalException
	{
		super(setupProcess);
	}

	@Override
	protected boolean runInMode(SetupMode setupMode) throws PssInternalException
	{
		if (setupMode != null && setupMode instanceof SetupModeUninstall)
		{
			return true;
		}
		
		return false;
	}
	
	@Override
	protected String getRequiredField() throws PssInternalException
	{
		return "historical-data-supported";
	}
	
	@Override
	protected void handleDefaults() throws PssInternalException
	{
		// Base defaults are applied first, so the technology-based value is the last one set for
		// this field.
		super.handleDefaults();
		
		getDefaults().setDefaultValue(getRequiredField(), isUnmonitorSupported((SetupProcessAppTier)getSetupProcess()));
	}

	@Override
	protected boolean isEnabled() throws PssInternalException
	{
		return isUnmonitorSupported((SetupProcessAppTier)getSetupProcess());
	}

	public static boolean isUnmonitorSupported(SetupProcessAppTier process)	throws PssInternalException
	{
		return process.getInstanceTechnology().isShowHistoricalDataSupported();
	}
}
