/*
 * Validates the "install-network" choice once it has been collected. The choice must be a boolean.
 * When it is true, the focal type must already be installed on the proxy. For OA processes in
 * listener form mode, the same choice is copied into "install-insight". The entry is mandatory
 * only where the base class requires it and the network type supports the current process.
 */
package com.sydalia.insight.setup.components.entries.apptier.network;

import com.sydalia.infra.setup.core.collection.entries.CollectionEntryPriority;
import com.sydalia.infra.setup.core.collection.entries.predefined.CollectionEntryNoResponse;
import com.sydalia.infra.setup.core.collection.entries.predefined.EntryRequiredComponent;
import com.sydalia.infra.setup.core.process.SetupProcess;
import com.sydalia.insight.setup.components.RegisteredProductInsight;
import com.sydalia.insight.setup.components.types.form.OaFormModeListener;
import com.sydalia.oracle.setup.components.processes.SetupProcessAppTierOa;
import com.sydalia.shared.exception.PssInternalException;

public class EntryInsightNetworkAddonValidate extends CollectionEntryNoResponse
{
	public EntryInsightNetworkAddonValidate(SetupProcess setupProcess) throws PssInternalException
	{
		super(setupProcess);
		
		addScope("install-network");
		addScope("detected-proxy-id");
	}

	@Override
	public boolean isMandatory() throws PssInternalException
	{
		if (!super.isMandatory())
			return false;
		
		// Both conditions must hold, so a process the network type does not support is never
		// validated here.
		return (RegisteredProductInsight.TYPE_NETWORK.isNetworkSupported(getSetupProcess()));
	}
	
	@Override
	protected CollectionEntryPriority getPriority() throws PssInternalException
	{
		return CollectionEntryPriority.SYNTAX;
	}
	
	@Override
	protected boolean isScopeExist(boolean forceMandatory) throws PssInternalException
	{
		// "oa-form-mode" is kept in scope only for OA processes, since only handleDefaultsForOa
		// reads it.
		removeScope("oa-form-mode");
	
		if (getSetupProcess() instanceof SetupProcessAppTierOa)
			addScope("oa-form-mode");
		
		return super.isScopeExist(forceMandatory);
	}
	
	@Override
	protected void execute() throws PssInternalException
	{
		// The boolean check runs first, so the getParameterValueAsBoolean reads that follow act on
		// a value already known to be valid.
		getParameters().
			validateBoolean("install-network", true);
				
		verifyInsightFocalInstalled();	// verify insight-focal is installed
		
		// The defaults step runs last, so it is reached only when the focal check has not reported
		// an error.
		handleDefaultsForOa();
	}
		
	/**
	 * For OA in listener form mode, use the insight-network selection
	 * as the insight-agent selection.
	 */
	private void handleDefaultsForOa() throws PssInternalException
	{
		if (! (getSetupProcess() instanceof SetupProcessAppTierOa))
			return;
		
		// The value is read before the form-mode test but is used only in listener mode.
		boolean isDetect = getParameters().getParameterValueAsBoolean("install-network", true);
		
		if (! new OaFormModeListener().equals(getParameters().getParameterValue("oa-form-mode", true)))
			return;
		
		// Both the default and the current value are set, so "install-insight" follows the network
		// choice; for example install-network=false sets install-insight=false.
		getDefaults().setDefaultValue("install-insight", isDetect, true);
		getParameters().setParameter("install-insight", isDetect);		
	}

	private void verifyInsightFocalInstalled() throws PssInternalException
	{
		// When network is not selected there is no dependency to verify.
		if (! getParameters().getParameterValueAsBoolean("install-network", true))
			return;
		
		if (RegisteredProductInsight.TYPE_FOCAL.isInstalled(getSetupProcess().getProxy()))
			return;
		
		// Reached only when network is selected but focal is not installed; reports an error
		// naming focal as the required component and network as the one requiring it.
		EntryRequiredComponent.provideError(RegisteredProductInsight.TYPE_FOCAL, RegisteredProductInsight.TYPE_NETWORK);
	}
}
