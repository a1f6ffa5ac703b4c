/*
 * Links database instances to the alerts focal add-on. The add-on counts as set whenever
 * "install-alerts" is true, and the framework installation type is the alerts focal type. The base
 * InstallerInstanceAddOnConnection acts on these two answers.
 */
package com.sydalia.alerts.setup.components.installers;

import com.sydalia.alerts.setup.components.RegisteredProductAlertsFocal;
import com.sydalia.infra.setup.core.components.types.ComponentInstallationType;
import com.sydalia.infra.setup.core.installers.predefined.InstallerInstanceAddOnConnection;
import com.sydalia.infra.setup.core.process.SetupProcess;
import com.sydalia.shared.exception.PssInternalException;

public class InstallerInstanceConnectionAlerts extends InstallerInstanceAddOnConnection
{
	public InstallerInstanceConnectionAlerts(SetupProcess setupProcess) throws PssInternalException
	{
		super(setupProcess);
	}

	@Override
	protected boolean isAddOnSet() throws PssInternalException
	{
		// The parameter is read directly from the setup process's parameters.
		boolean installAlertsFocal = getSetupProcess().getParameters().getParameterValueAsBoolean("install-alerts", true);
		
		return installAlertsFocal;
	}

	@Override
	protected ComponentInstallationType getFrameworkInstallationType()
	{
		return RegisteredProductAlertsFocal.TYPE_FOCAL;
	}
}
