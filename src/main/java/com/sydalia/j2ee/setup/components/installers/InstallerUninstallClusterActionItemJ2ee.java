/*
 * Points the generic cluster action-item uninstaller at the J2EE collector. The parent asks for
 * the component installation, and this override looks it up in the setup process by the J2EE
 * collector type.
 */
package com.sydalia.j2ee.setup.components.installers;

import com.sydalia.infra.setup.core.components.ComponentInstallation;
import com.sydalia.infra.setup.core.installers.predefined.InstallerUninstallClusterActionItem;
import com.sydalia.infra.setup.core.process.SetupProcess;
import com.sydalia.j2ee.setup.components.RegisteredProductJ2ee;
import com.sydalia.shared.exception.PssInternalException;

public class InstallerUninstallClusterActionItemJ2ee extends InstallerUninstallClusterActionItem
{

	public InstallerUninstallClusterActionItemJ2ee(SetupProcess a_setupProcess) throws PssInternalException
	{
		super(a_setupProcess);
	}

	@Override
	protected ComponentInstallation getComponentInstallation() throws PssInternalException
	{
		return getSetupProcess().getComponentsInstallations().getComponentInstallation(RegisteredProductJ2ee.TYPE_COLLECTOR);
	}

	
}
