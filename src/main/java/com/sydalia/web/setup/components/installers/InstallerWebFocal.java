/*
 * Configures the inherited standard focal installer for the web product. The constructor hands it
 * the web focal type, and getInstallServiceId supplies "ww-install-fp", leaving install, edit and
 * uninstall to InstallerFocalStandard.
 */
package com.sydalia.web.setup.components.installers;

import com.sydalia.infra.setup.core.components.ComponentInstallation;
import com.sydalia.infra.setup.core.installers.predefined.InstallerFocalStandard;
import com.sydalia.infra.setup.core.process.SetupProcess;
import com.sydalia.shared.exception.PssInternalException;
import com.sydalia.web.setup.components.RegisteredProductWeb;

public class InstallerWebFocal extends InstallerFocalStandard {
	@Override
	protected String getInstallServiceId() {
		return "ww-install-fp";
	}

	public InstallerWebFocal(SetupProcess setupProcess, ComponentInstallation componentInstallation) throws PssInternalException {
		super(RegisteredProductWeb.TYPE_FOCAL, setupProcess, componentInstallation);
	}

}
