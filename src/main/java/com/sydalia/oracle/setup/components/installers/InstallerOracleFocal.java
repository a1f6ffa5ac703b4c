/*
 * Installs the Oracle focal part through the standard focal installer, using the Oracle focal
 * product type and the "or-install-fp" service id.
 */
package com.sydalia.oracle.setup.components.installers;

import com.sydalia.infra.setup.core.components.ComponentInstallation;
import com.sydalia.infra.setup.core.installers.predefined.InstallerFocalStandard;
import com.sydalia.infra.setup.core.process.SetupProcess;
import com.sydalia.oracle.setup.components.RegisteredProductOracle;
import com.sydalia.shared.exception.PssInternalException;

public class InstallerOracleFocal extends InstallerFocalStandard {
	public InstallerOracleFocal(SetupProcess setupProcess_, ComponentInstallation componentInstallation_)
		throws PssInternalException {
		super(RegisteredProductOracle.TYPE_FOCAL, setupProcess_, componentInstallation_);
	}

	@Override
	protected String getInstallServiceId() {
		return "or-install-fp";
	}
}
