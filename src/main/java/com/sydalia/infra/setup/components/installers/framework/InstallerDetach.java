/*
 * Uninstall-only installer that deletes this setup process's proxy locally through Detach. The
 * main infrastructure proxy is always left in place. Edit and install do nothing and estimate 0.
 * Uninstall runs at the UNINSTALL_DETACH priority.
 */
package com.sydalia.infra.setup.components.installers.framework;

import com.sydalia.infra.db.DbProxy;
import com.sydalia.infra.main.core.attach.Detach;
import com.sydalia.infra.setup.components.RegisteredProductInfrastructure;
import com.sydalia.infra.setup.core.components.ComponentInstallation;
import com.sydalia.infra.setup.core.installers.InstallerComponent;
import com.sydalia.infra.setup.core.installers.InstallerPriority;
import com.sydalia.infra.setup.core.process.SetupProcess;
import com.sydalia.shared.exception.PssInternalException;

public class InstallerDetach extends InstallerComponent
{
	/**
	 * Used as both the uninstall estimate and the amount reported on completion.
	 */
	private static final int TIME = 2;
	
	public InstallerDetach(SetupProcess setupProcess, ComponentInstallation componentInstallation) throws PssInternalException
	{
		super(setupProcess, componentInstallation);
	}

	@Override
	protected InstallerPriority getPriority() throws PssInternalException
	{
		return InstallerPriority.UNINSTALL_DETACH;
	}

	@Override
	protected int getTimeEstimationEdit() throws PssInternalException
	{
		return 0;
	}

	@Override
	protected int getTimeEstimationInstall() throws PssInternalException
	{
		return 0;
	}

	@Override
	protected int getTimeEstimationUninstall() throws PssInternalException
	{
		return TIME;
	}

	@Override
	protected void doEdit() throws PssInternalException
	{
		//do nothing
	}

	@Override
	protected void doInstall() throws PssInternalException
	{
		//do nothing
	}

	@Override
	protected void doUninstall() throws PssInternalException
	{
		DbProxy dbProxy = getSetupProcess().getProxy();
		
		// The main proxy returns here before any progress report, so in that case the 2 estimated
		// units are not reported.
		if (dbProxy.equals(RegisteredProductInfrastructure.TYPE_MAIN.getProxy()))
			return;
		
		Detach.deleteProxyLocally(dbProxy, false);
		
		getSetupProcess().progressReportCompleted(TIME, "detach");
	}
}
