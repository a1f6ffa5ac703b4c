/*
 * Connects the J2EE focal component to the standard focal installer by passing the J2EE focal type
 * before the setup process and component installation; the parent does all the work.
 */
package com.sydalia.j2ee.setup.components.installers;

import com.sydalia.infra.setup.core.components.ComponentInstallation;
import com.sydalia.infra.setup.core.installers.predefined.InstallerFocalStandard;
import com.sydalia.infra.setup.core.process.SetupProcess;
import com.sydalia.j2ee.setup.components.RegisteredProductJ2ee;
import com.sydalia.shared.exception.PssInternalException;

public class InstallerJ2eeFocal extends InstallerFocalStandard
{

	public InstallerJ2eeFocal(SetupProcess a_setupProcess, ComponentInstallation a_componentInstallation) throws PssInternalException
	{
		super(RegisteredProductJ2ee.TYPE_FOCAL, a_setupProcess, a_componentInstallation);
	}
}
