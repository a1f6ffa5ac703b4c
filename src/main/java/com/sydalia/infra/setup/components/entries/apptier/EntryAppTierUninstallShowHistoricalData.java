/*
 * Asks during uninstall whether to show historical data for the removed instance. The question is
 * enabled only when the technology supports it and the instance is still monitored. Its default is
 * false for an unmonitored instance and otherwise the technology's support flag, which is true
 * whenever the field is enabled.
 */
package com.sydalia.infra.setup.components.entries.apptier;

import com.sydalia.infra.db.DbInstance;
import com.sydalia.infra.setup.core.collection.entries.predefined.detectors.CollectionEntryDetectOneField;
import com.sydalia.infra.setup.core.process.SetupProcess;
import com.sydalia.infra.setup.core.process.SetupProcessAppTier;
import com.sydalia.infra.setup.core.types.mode.SetupMode;
import com.sydalia.infra.setup.core.types.mode.SetupModeUninstall;
import com.sydalia.shared.exception.PssInternalException;

public class EntryAppTierUninstallShowHistoricalData extends CollectionEntryDetectOneField
{
	public EntryAppTierUninstallShowHistoricalData(SetupProcess setupProcess) throws PssInternalException
	{
		super(setupProcess);
		
		addScope("detected-proxy-id");
		addScope("instance-name");
		SetupProcessAppTier process = (SetupProcessAppTier)setupProcess;
		addScope(process.getInstanceServerNameParameterName());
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
	protected boolean isEnabled() throws PssInternalException
	{
		return EntryAppTierUninstallHistoricalDataSupported.isUnmonitorSupported((SetupProcessAppTier)getSetupProcess()) && instanceIsMonitored();
	}
	
	@Override
	protected String getRequiredField() throws PssInternalException
	{
		return "show-historical-data";
	}
	
	@Override
	protected void handleDefaults() throws PssInternalException
	{
		super.handleDefaults();
		
		// An unmonitored instance defaults to false whatever its technology, matching the disabled
		// field.
		if (!instanceIsMonitored())
		{
			getDefaults().setDefaultValue(getRequiredField(), false);
			return;
		}
		
		getDefaults().setDefaultValue(getRequiredField(), EntryAppTierUninstallHistoricalDataSupported.isUnmonitorSupported((SetupProcessAppTier)getSetupProcess()));
	}

	/**
	 * Reads the monitored flag from the process's instance on each call, so enablement and
	 * defaults see the same current value.
	 */
	private boolean instanceIsMonitored() throws PssInternalException
	{
		DbInstance instance = ((SetupProcessAppTier)getSetupProcess()).getDbInstance();
		return instance.getMonitored();	
	}
}
