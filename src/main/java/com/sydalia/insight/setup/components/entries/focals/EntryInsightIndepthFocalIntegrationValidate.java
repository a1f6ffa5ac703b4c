/*
 * Validates the "insight-integration" flag against the proxy's installations and the focal product
 * code, unless the integration check is skipped. Integration must be enabled exactly when Insight
 * is installed and the product is supported.
 */
package com.sydalia.insight.setup.components.entries.focals;

import com.sydalia.infra.db.DbInstallation;
import com.sydalia.infra.setup.core.collection.entries.predefined.EntryRequiredComponent;
import com.sydalia.infra.setup.core.process.SetupProcess;
import com.sydalia.infra.setup.core.process.SetupProcessIndepthFocal;
import com.sydalia.infra.setup.core.types.InstallationCode;
import com.sydalia.insight.setup.components.ProductSetupHandlerInsight;
import com.sydalia.insight.setup.components.RegisteredProductInsight;
import com.sydalia.shared.exception.InfraException;
import com.sydalia.shared.exception.PssInternalException;

public class EntryInsightIndepthFocalIntegrationValidate extends EntryRequiredComponent
{
	public EntryInsightIndepthFocalIntegrationValidate(SetupProcess setupProcess) throws PssInternalException
	{
		super(setupProcess);
		
		addScope("insight-integration");
		addScope("detected-proxy-id");
	}

	@Override
	protected void execute() throws PssInternalException
	{
		// The check is skipped only when the flag is explicitly true; a missing flag counts as
		// false.
		if(getParameters().getParameterValueAsBooleanWithDefault("ignore-integrations-check", false))
		{
			//No need to validate when the integration check is ignored
			return;
		}
		// The format is validated first, so the boolean read below is assumed to parse.
		getParameters().validateBoolean("insight-integration",true);
		
		boolean integrate = getParameters().getParameterValueAsBoolean("insight-integration", true);
		
		// An Insight installation counts as present when an installation record of the focal
		// Insight type exists for the proxy.
		boolean insightInstalled = DbInstallation.loadByComponentInstallationType(getSetupProcess().getProxy(), RegisteredProductInsight.TYPE_FOCAL, false, false) != null; 
		
		SetupProcessIndepthFocal focal = (SetupProcessIndepthFocal) getSetupProcess();
		
		boolean productSupported = ProductSetupHandlerInsight.isInsightSupported(focal.getFocalProductCode());
		
		// Cases: integrate with Insight missing reports a required-component error; integrate with
		// an unsupported product throws; not integrating while Insight is installed and the
		// product is supported throws; every other combination passes.
		if(integrate)
		{
			if(!insightInstalled)
			{
				// Unlike the unsupported case, this goes through provideError and does not throw
				// here, so the product-support check below still runs.
				provideError(RegisteredProductInsight.TYPE_FOCAL, focal.getFocalProductCode(), InstallationCode.FOCAL);
			}
			
			if(!productSupported)
			{
				throw new InfraException(null, "insight integration is not supported for " + focal.getFocalProductCode());
			}
		}
		else if(productSupported && insightInstalled)
		{
			throw new InfraException(null, "insight-integration must be set to true");
		}
	}
}
