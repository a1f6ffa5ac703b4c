/*
 * Supplies the standard focal installer with the SQL Server focal component type and a fixed
 * install service id, passing the setup process and component through to the base class unchanged.
 */
package com.sydalia.sqlserver.setup.components.installers.focals;

import com.sydalia.infra.setup.core.components.ComponentInstallation;
import com.sydalia.infra.setup.core.installers.predefined.InstallerFocalStandard;
import com.sydalia.infra.setup.core.process.SetupProcess;
import com.sydalia.shared.exception.PssInternalException;
import com.sydalia.sqlserver.setup.components.RegisteredProductSqlServer;

public class InstallerSqlServerFocal extends InstallerFocalStandard {

	public InstallerSqlServerFocal(SetupProcess setupProcess, ComponentInstallation component) throws PssInternalException {
		super(RegisteredProductSqlServer.TYPE_FOCAL, setupProcess, component);
	}

	@Override
	protected String getInstallServiceId() {
		// Fixed service id that the base installer asks for through this override.
		return "sq-install-fp";
	}	
	
}
