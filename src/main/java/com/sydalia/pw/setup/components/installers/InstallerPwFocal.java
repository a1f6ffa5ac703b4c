/*
 * Installs the PW focal component through the standard focal installer, built for the PW focal
 * type. The overrides fix the answers the parent asks for: the script runs only on Windows,
 * "pw-create-service" installs and "pw-uninstall" uninstalls, and no action-items uninstall
 * service is given (null). The installer also reports above-normal priority.
 */
package com.sydalia.pw.setup.components.installers;

import com.sydalia.infra.setup.core.components.ComponentInstallation;
import com.sydalia.infra.setup.core.installers.InstallerPriority;
import com.sydalia.infra.setup.core.installers.predefined.InstallerFocalStandard;
import com.sydalia.infra.setup.core.process.SetupProcess;
import com.sydalia.pw.setup.components.RegisteredProductPw;
import com.sydalia.shared.exception.PssInternalException;

public class InstallerPwFocal extends InstallerFocalStandard {	
	

	public InstallerPwFocal(SetupProcess process, ComponentInstallation installation) throws PssInternalException {
		super(RegisteredProductPw.TYPE_FOCAL,process, installation);
		
	}

	@Override
	protected boolean runScriptOnlyOnWindows() {
		return true;
	}



	@Override
	protected String getInstallServiceId() {
		return "pw-create-service";
	}

	@Override
	protected String getUninstallServiceId() {
		return "pw-uninstall";
	}

	@Override
	protected String getUninstallActionItemsServiceId() {
		return null;
	}

	@Override
	protected InstallerPriority getPriority(){
		return InstallerPriority.INSTALL_ABOVE_NORMAL;				
	}

	
	
	
}
