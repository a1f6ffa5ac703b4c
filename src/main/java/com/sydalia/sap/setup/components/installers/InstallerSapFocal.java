/*
 * Supplies the SAP focal installer by handing the SAP focal product type, together with the setup
 * process and component installation it receives, to InstallerFocalStandard's constructor; no
 * method is overridden, so every installation step runs in the parent.
 */
package com.sydalia.sap.setup.components.installers;

import com.sydalia.infra.setup.core.components.ComponentInstallation;
import com.sydalia.infra.setup.core.installers.predefined.InstallerFocalStandard;
import com.sydalia.infra.setup.core.process.SetupProcess;
import com.sydalia.sap.setup.components.RegisteredProductSap;
import com.sydalia.shared.exception.PssInternalException;

/**
 * SAP focal installer. All behaviour comes from InstallerFocalStandard, selected by the SAP focal
 * type.
 */
public class InstallerSapFocal extends InstallerFocalStandard
{
	public InstallerSapFocal(SetupProcess setupProcess, ComponentInstallation componentInstallation) throws PssInternalException
	{
		super(RegisteredProductSap.TYPE_FOCAL, setupProcess, componentInstallation);
	}
}
