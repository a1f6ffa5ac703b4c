/*
 * Binds the standard focal installer to the Sybase focal type; install, edit and uninstall all
 * come from InstallerFocalStandard.
 */
package com.sydalia.sybase.setup.components.installers;

import com.sydalia.infra.setup.core.components.ComponentInstallation;
import com.sydalia.infra.setup.core.installers.predefined.InstallerFocalStandard;
import com.sydalia.infra.setup.core.process.SetupProcess;
import com.sydalia.shared.exception.PssInternalException;
import com.sydalia.sybase.setup.components.RegisteredProductSybase;

/**
 * Installs the Sybase focal component through the standard focal installer.
 */
public class InstallerSybaseFocal extends InstallerFocalStandard
{
	public InstallerSybaseFocal(SetupProcess setupProcess, ComponentInstallation componentInstallation) throws PssInternalException
	{
		// TYPE_FOCAL is what makes the shared installer act on the Sybase focal.
		// SetupProcessFocalSybase is the process the two Sybase tiers require.
		super(RegisteredProductSybase.TYPE_FOCAL, setupProcess, componentInstallation);
	}
}
