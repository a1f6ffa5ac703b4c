/*
 * Configures the focal-point installer for the Foresight product by filling in the hooks that the
 * standard focal installer base class asks for. These are the product's focal type, the service
 * ids used to install and uninstall, and a scheduling priority.
 */
package com.sydalia.foresight.setup.components.installers;

import com.sydalia.foresight.setup.components.RegisteredProductForesight;
import com.sydalia.infra.setup.core.components.ComponentInstallation;
import com.sydalia.infra.setup.core.installers.InstallerPriority;
import com.sydalia.infra.setup.core.installers.predefined.InstallerFocalStandard;
import com.sydalia.infra.setup.core.process.SetupProcess;
import com.sydalia.shared.exception.PssInternalException;

public class InstallerForesightFocal extends InstallerFocalStandard {

	public InstallerForesightFocal(SetupProcess process, ComponentInstallation componentInstallation)
			throws PssInternalException {
		// Passes the Foresight focal type to the base installer, together with the current setup
		// process and component installation.
		super(RegisteredProductForesight.TYPE_FOCAL, process, componentInstallation);
	}

	// implemented abstract methods

	@Override
	protected boolean runScriptOnlyOnWindows() { return true; }

	@Override
	protected String getInstallServiceId() { return "fs-create-service"; }
	
	@Override
	protected String getUninstallServiceId() { return "fs-uninstall"; }
	
	/**
	 * No service id is supplied for uninstall action items.
	 */
	@Override
	protected String getUninstallActionItemsServiceId() { return null; }
	
	/**
	 * Reports a below-normal install priority.
	 */
	@Override
	protected InstallerPriority getPriority() { return InstallerPriority.INSTALL_BELOW_NORMAL; }
}
