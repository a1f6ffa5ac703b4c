/*
 * Ties the standard focal installer to the Insight focal component type and overrides only its
 * ordering, giving it low priority instead of an explicit normal one.
 */
package com.sydalia.insight.setup.components.installers.focals;

import com.sydalia.infra.setup.core.components.ComponentInstallation;
import com.sydalia.infra.setup.core.installers.InstallerPriority;
import com.sydalia.infra.setup.core.installers.predefined.InstallerFocalStandard;
import com.sydalia.infra.setup.core.process.SetupProcess;
import com.sydalia.insight.setup.components.RegisteredProductInsight;
import com.sydalia.shared.exception.PssInternalException;

public class InstallerInsightFocal extends InstallerFocalStandard {
	public InstallerInsightFocal(SetupProcess setupProcess, ComponentInstallation componentInstallation) throws PssInternalException {
		super(RegisteredProductInsight.TYPE_FOCAL, setupProcess, componentInstallation);
	}

	@Override
	protected InstallerPriority getPriority() {
		return InstallerPriority.INSTALL_LOW;
	}
}
