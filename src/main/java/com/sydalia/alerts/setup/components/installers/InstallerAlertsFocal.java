/*
 * Configures the standard focal installer for the alerts focal type. It installs through service
 * id "pu-fp-start", uninstalls through "pu-fp-uninstall", runs at below-normal priority and runs
 * its script only on Windows. The base InstallerFocalStandard uses these answers.
 */
package com.sydalia.alerts.setup.components.installers;

import com.sydalia.alerts.setup.components.RegisteredProductAlertsFocal;
import com.sydalia.infra.setup.core.components.ComponentInstallation;
import com.sydalia.infra.setup.core.installers.InstallerPriority;
import com.sydalia.infra.setup.core.installers.predefined.InstallerFocalStandard;
import com.sydalia.infra.setup.core.process.SetupProcess;
import com.sydalia.shared.exception.PssInternalException;

public class InstallerAlertsFocal extends InstallerFocalStandard
{
	public InstallerAlertsFocal(SetupProcess setupProcess, ComponentInstallation inst) throws PssInternalException
	{
		// Passing the alerts focal type ties the inherited behavior to that component type.
		super(RegisteredProductAlertsFocal.TYPE_FOCAL, setupProcess, inst);
	}

	@Override
	protected boolean runScriptOnlyOnWindows()
	{
		return true;
	}

	@Override
	protected InstallerPriority getPriority()
	{
		return InstallerPriority.INSTALL_BELOW_NORMAL;
	}

	@Override
	protected String getUninstallActionItemsServiceId()
	{
		// no action items
		return null;
	}

	@Override
	protected String getInstallServiceId()
	{
		return "pu-fp-start";
	}

	@Override
	protected String getUninstallServiceId()
	{
		return "pu-fp-uninstall";
	}
}
