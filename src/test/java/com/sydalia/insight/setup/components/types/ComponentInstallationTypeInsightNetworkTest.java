package com.sydalia.insight.setup.components.types;

import static org.junit.Assert.assertNull;

import com.sydalia.infra.setup.core.parameter.SetupParameters;
import com.sydalia.insight.setup.components.processes.SetupProcessAppTierOther;

import org.junit.Test;

/**
 * The ports an "other" app tier is about to use: none unless it is monitored locally.
 */
public class ComponentInstallationTypeInsightNetworkTest
{
	@Test
	public void otherTierWithoutMonitorMethodHasNoPorts() throws Exception
	{
		SetupParameters parameters = new SetupParameters();
		parameters.setParameter("setup-mode", "install");
		SetupProcessAppTierOther process = new SetupProcessAppTierOther();
		process.init(parameters, null);
		assertNull(ComponentInstallationTypeInsightNetwork.getPortsForSetupProcess(process, 1));
	}
}
