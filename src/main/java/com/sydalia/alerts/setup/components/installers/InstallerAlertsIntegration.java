/*
 * Narrows which database instances get alerts integration. An instance whose technology is Oracle
 * OA is integrated only if it also has an Insight OA installation. Instances of every other
 * technology go straight to the base InstallerIndepthIntegration logic. The constructor passes its
 * arguments through unchanged.
 */
package com.sydalia.alerts.setup.components.installers;

import com.sydalia.infra.db.DbInstance;
import com.sydalia.infra.setup.core.components.ComponentInstallation;
import com.sydalia.infra.setup.core.installers.predefined.InstallerIndepthIntegration;
import com.sydalia.infra.setup.core.process.SetupProcess;
import com.sydalia.infra.setup.core.types.ProductCode;
import com.sydalia.insight.setup.components.RegisteredProductInsight;
import com.sydalia.oracle.setup.components.RegisteredProductOracle;
import com.sydalia.shared.exception.PssInternalException;

public class InstallerAlertsIntegration extends InstallerIndepthIntegration
{
	public InstallerAlertsIntegration(SetupProcess setupProcess, ComponentInstallation indepthFocalInstallation, ProductCode frameworkProductCode, String integrationParameterName)
			throws PssInternalException
	{
		super(setupProcess, indepthFocalInstallation, frameworkProductCode, integrationParameterName);
	}

	@Override
	protected void addInstanceIntegration(DbInstance dbInstance) throws PssInternalException
	{
		if (dbInstance.getTechnology().getTechnologyCode().equals(RegisteredProductOracle.TECHNOLOGY_OA))
		{
			// in OA, integrate only if the instance also has an Insight OA installation
			int insightInstallations = dbInstance.getInstanceInstallations(true).filterByProductAndInstallationType(RegisteredProductInsight.PRODUCT_CODE, RegisteredProductInsight.INSTALLATION_OA).size();
			// With zero matches the method returns without calling super, so the OA instance gets
			// no integration. With one or more, for example a size of 1, it falls through to the
			// base method.
			if (insightInstallations == 0)
			{
				return;
			}
		}
		
		super.addInstanceIntegration(dbInstance);
	}
}
