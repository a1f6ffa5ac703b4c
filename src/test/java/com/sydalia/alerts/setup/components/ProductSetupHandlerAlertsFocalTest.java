/*
 * Tests which installers ProductSetupHandlerAlertsFocal plans. For a J2EE app tier process it
 * returns the plain and then the customized instance connection installer. Adding a second plan
 * for the same process adds nothing new. For a collector component of the SAP focal process it
 * returns no installer.
 */
package com.sydalia.alerts.setup.components;

import static org.junit.Assert.assertEquals;

import com.sydalia.alerts.setup.components.installers.InstallerInstanceConnectionAlerts;
import com.sydalia.alerts.setup.components.installers.InstallerInstanceConnectionAlertsCustomized;
import com.sydalia.infra.setup.core.components.ComponentInstallation;
import com.sydalia.infra.setup.core.installers.InstallerProcess;
import com.sydalia.infra.setup.core.installers.Installers;
import com.sydalia.infra.setup.core.parameter.SetupParameters;
import com.sydalia.infra.setup.core.process.SetupProcess;
import com.sydalia.j2ee.setup.components.processes.SetupProcessAppTierJ2ee;
import com.sydalia.sap.setup.components.RegisteredProductSap;
import com.sydalia.sap.setup.components.processes.SetupProcessFocalSap;

import java.util.LinkedList;

import org.junit.Test;

/**
 * The alerts focal handler plans the instance connections of an app tier with a collector, each
 * once however many components ask for them, and nothing for a focal process's other components.
 */
public class ProductSetupHandlerAlertsFocalTest
{
	private static SetupProcess init(SetupProcess process) throws Exception
	{
		// Each process is initialised in install mode, with only setup-mode set and null as the
		// second argument of init.
		SetupParameters parameters = new SetupParameters();
		parameters.setParameter("setup-mode", "install");
		process.init(parameters, null);
		return process;
	}

	@Test
	public void appTierWithCollectorGetsBothConnectionsOnce() throws Exception
	{
		SetupProcess process = init(new SetupProcessAppTierJ2ee());
		ProductSetupHandlerAlertsFocal handler = new ProductSetupHandlerAlertsFocal();
		// The plan is asked for with no component.
		Installers installers = handler.getInstallers(process, null);
		// a second component of the same process asks for the same connections
		installers.addInstallers(handler.getInstallers(process, null));
		LinkedList<InstallerProcess> list = installers.getInstallers();
		// The result is two installers, not four: adding the second plan keeps a single installer
		// of each class, in the first plan's order.
		assertEquals(2, list.size());
		assertEquals(InstallerInstanceConnectionAlerts.class, list.get(0).getClass());
		assertEquals(InstallerInstanceConnectionAlertsCustomized.class, list.get(1).getClass());
	}

	@Test
	public void focalProcessPlansTheIntegrationOnlyForTheFocalComponent() throws Exception
	{
		SetupProcess process = init(new SetupProcessFocalSap());
		Installers installers = new ProductSetupHandlerAlertsFocal().getInstallers(process,
				new ComponentInstallation(RegisteredProductSap.TYPE_COLLECTOR, null));
		assertEquals(0, installers.getInstallers().size());
	}
}
