/*
 * Links the setup's database instance to the alerts point installation on the collector database
 * server, or deletes that link when the install-alerts-customized parameter is false. Edit reruns
 * install, uninstall itself does nothing, and commit priority follows the setup mode.
 */
package com.sydalia.alerts.setup.components.installers;

import com.sydalia.alerts.setup.components.RegisteredProductAlertsPoint;
import com.sydalia.infra.db.DbInstallation;
import com.sydalia.infra.db.DbInstanceInstallation;
import com.sydalia.infra.setup.core.installers.InstallerPriority;
import com.sydalia.infra.setup.core.installers.InstallerProcessOnce;
import com.sydalia.infra.setup.core.process.SetupProcess;
import com.sydalia.infra.setup.core.process.SetupProcessAppTierWithCollector;
import com.sydalia.infra.setup.core.types.mode.SetupModeUninstall;
import com.sydalia.shared.exception.PssInternalException;

public class InstallerInstanceConnectionAlertsCustomized extends InstallerProcessOnce {

	/**
	 * The three getTimeEstimation methods return this same estimate for edit, install and
	 * uninstall.
	 */
	private static final int TIME = 2;
	
	public InstallerInstanceConnectionAlertsCustomized(SetupProcess setupProcess) throws PssInternalException {
		super(setupProcess);
	}

	@Override
	protected void doEdit() throws PssInternalException {
		// Edit re-applies the install logic, so changing the parameter during an edit adds or
		// removes the link.
		doInstall();
	}
	
	@Override
	protected void doInstall() throws PssInternalException {
				
		// A missing parameter counts as true, so the link is installed unless the parameter is
		// explicitly false.
		boolean install = getParameters().getParameterValueAsBoolean("install-alerts-customized", true);
		
		if (install)
		{
			// The setup process must be a SetupProcessAppTierWithCollector; any other type makes
			// this cast, and the one in doDelete, throw ClassCastException.
			SetupProcessAppTierWithCollector process = (SetupProcessAppTierWithCollector) getSetupProcess();
			DbInstallation point = DbInstallation.loadByServerAndComponentInstallationType(process.getCollectorDbServer(), RegisteredProductAlertsPoint.TYPE_POINT, false, true);
			new DbInstanceInstallation(process.getDbInstance(), point, true).addOrUpdate();
		}
		else
		{
			// With the parameter false, install and edit both remove any existing link instead.
			doDelete();
		}
	}
	
	@Override
	protected void doUninstall() throws PssInternalException {
	}	

	@Override
	protected void doDelete() throws PssInternalException {
		// remove instance connection
		SetupProcessAppTierWithCollector process = (SetupProcessAppTierWithCollector) getSetupProcess();
				
		DbInstallation point = DbInstallation.loadByServerAndComponentInstallationType(process.getCollectorDbServer(), RegisteredProductAlertsPoint.TYPE_POINT, false, false);
		// There is nothing to remove when the collector server has no alerts point installation,
		// or when the instance has no link to it.
		if (point == null)
			return;
		
		DbInstanceInstallation dbInstanceInstallation = DbInstanceInstallation.load(process.getDbInstance(), point, false);
		if (dbInstanceInstallation == null)
			return;
		
		dbInstanceInstallation.delete();	
	}
	
	@Override
	protected InstallerPriority getPriority() throws PssInternalException {
		if (getSetupProcess().getMode() instanceof SetupModeUninstall)
		{
			return InstallerPriority.COMMIT_UNINSTALL_FIRST;
		}
		else
		{			
			return InstallerPriority.COMMIT_INSTALL_CONNECTION;
		}
	}

	@Override
	protected int getTimeEstimationEdit() throws PssInternalException {
		return TIME;
	}

	@Override
	protected int getTimeEstimationInstall() throws PssInternalException {
		return TIME;
	}

	@Override
	protected int getTimeEstimationUninstall() throws PssInternalException {
		return TIME;
	}

}
