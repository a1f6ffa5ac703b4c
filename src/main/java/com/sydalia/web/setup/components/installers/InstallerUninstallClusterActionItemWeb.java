/*
 * Web variant of the uninstall-cluster action item; its only override gets the component
 * installation for the current setup process.
 */
package com.sydalia.web.setup.components.installers;

import com.sydalia.infra.setup.core.components.ComponentInstallation;
import com.sydalia.infra.setup.core.installers.predefined.InstallerUninstallClusterActionItem;
import com.sydalia.infra.setup.core.process.SetupProcess;
import com.sydalia.shared.exception.PssInternalException;

public class InstallerUninstallClusterActionItemWeb extends
		InstallerUninstallClusterActionItem {

	public InstallerUninstallClusterActionItemWeb(SetupProcess a_setupProcess)
			throws PssInternalException {
		super(a_setupProcess);
	}

	/**
	 * Delegates to the static InstallerWebGeneral.getComponentInstallation, passing this item's
	 * setup process.
	 */
	@Override
	protected ComponentInstallation getComponentInstallation()
			throws PssInternalException {
		return InstallerWebGeneral.getComponentInstallation(getSetupProcess());
	}
}
