/*
 * Detects the editable "insight-integration" flag for an in-depth focal setup. Its default is true
 * only when the focal Insight product is installed on the proxy and the focal product code
 * supports Insight.
 */
package com.sydalia.insight.setup.components.entries.focals;

import com.sydalia.infra.setup.core.collection.entries.predefined.detectors.CollectionEntryDetectOneField;
import com.sydalia.infra.setup.core.process.SetupProcess;
import com.sydalia.infra.setup.core.process.SetupProcessIndepthFocal;
import com.sydalia.insight.setup.components.ProductSetupHandlerInsight;
import com.sydalia.insight.setup.components.RegisteredProductInsight;
import com.sydalia.shared.exception.PssInternalException;

public class EntryInsightIndepthFocalIntegration extends CollectionEntryDetectOneField
{
	public EntryInsightIndepthFocalIntegration(SetupProcess setupProcess) throws PssInternalException
	{
		super(setupProcess);
		addScope("detected-proxy-id");
	}

	@Override
	protected String getRequiredField() throws PssInternalException
	{
		return "insight-integration";
	}
	
	@Override
	protected boolean isAllowEditChange() throws PssInternalException
	{
		return true;
	}

	@Override
	protected void handleDefaults() throws PssInternalException
	{
		// Installation on the proxy is the first condition for defaulting to true.
		boolean check = RegisteredProductInsight.TYPE_FOCAL.isInstalled(getSetupProcess().getProxy());
		
		// The cast assumes this entry runs only inside a SetupProcessIndepthFocal; any other
		// process type throws ClassCastException.
		SetupProcessIndepthFocal focal = (SetupProcessIndepthFocal) getSetupProcess();
		
		// An unsupported product code overrides the installation check. For example, installed but
		// unsupported gives false.
		if (!ProductSetupHandlerInsight.isInsightSupported(focal.getFocalProductCode()))
		{
			check = false;
		}
	
		getDefaults().setDefaultValue("insight-integration" , check);
	}
}
