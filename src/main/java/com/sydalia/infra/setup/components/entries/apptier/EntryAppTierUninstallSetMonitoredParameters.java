/*
 * During uninstall, copies facts about the installed instance into parameters for later entries:
 * whether uninstall scripts run, which follows the instance's monitored flag, whether the
 * technology supports historical data, and the effective "show-historical-data" choice. It asks
 * nothing and reports VALUES_BYPASS priority.
 */
package com.sydalia.infra.setup.components.entries.apptier;

import com.sydalia.infra.db.DbInstance;
import com.sydalia.infra.setup.core.collection.entries.CollectionEntryPriority;
import com.sydalia.infra.setup.core.collection.entries.predefined.CollectionEntryNoResponse;
import com.sydalia.infra.setup.core.process.SetupProcess;
import com.sydalia.infra.setup.core.process.SetupProcessAppTier;
import com.sydalia.infra.setup.core.types.mode.SetupMode;
import com.sydalia.infra.setup.core.types.mode.SetupModeUninstall;
import com.sydalia.shared.exception.PssInternalException;

public class EntryAppTierUninstallSetMonitoredParameters extends CollectionEntryNoResponse
{
	public EntryAppTierUninstallSetMonitoredParameters(SetupProcess setupProcess) throws PssInternalException
	{
		super(setupProcess);
		
		addScope("detected-proxy-id");
		addScope("instance-name");
		addScope(((SetupProcessAppTier)setupProcess).getInstanceServerNameParameterName());
	}

	@Override
	protected void execute() throws PssInternalException
	{
		DbInstance instance = ((SetupProcessAppTier)getSetupProcess()).getDbInstance();
		
		getParameters().setParameter("uninstall-run-scripts", instance.getMonitored());
		
		boolean historicalDataSupported = instance.getTechnology().getTechnologyCode().isShowHistoricalDataSupported();
		// A missing choice defaults to true, then is forced false when the technology lacks
		// support; for example a stored true on an unsupported technology is written back as
		// false.
		boolean showHistoricalData = getParameters().getParameterValueAsBooleanWithDefault("show-historical-data", true);
		showHistoricalData = showHistoricalData && historicalDataSupported;
		
		getParameters().setParameter("historical-data-supported", historicalDataSupported);
		getParameters().setParameter("show-historical-data", showHistoricalData);
	}

	@Override
	protected boolean runInMode(SetupMode mode) throws PssInternalException
	{
		if (mode != null && mode instanceof SetupModeUninstall)
		{
			return true;
		}
		return false;
	}
	
	@Override
	protected CollectionEntryPriority getPriority() throws PssInternalException
	{
		return CollectionEntryPriority.VALUES_BYPASS;
	}
	
	@Override
	public void setDone(boolean done, boolean simulate)
	{
		// During simulation the call is not passed to the base class, so the entry's done state
		// stays as it was.
		if (simulate)
		{
			// never marked as done during simulation
			return;
		}
		
		super.setDone(done, simulate);
	}
}
