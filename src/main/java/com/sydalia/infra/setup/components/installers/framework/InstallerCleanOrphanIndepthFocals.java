/*
 * Uninstall-only installer that removes every non-framework focal installation on this setup
 * process's proxy, each through its own nested uninstall setup process. Install, edit and delete
 * do nothing. getIndepthFocalPoints loads the proxy's FOCAL installations and drops those
 * SetupProcessFramework marks as framework installations. The same filtered list drives both the
 * uninstall loop and the time estimate. It is rebuilt on each call, so the estimate and the work
 * see the database as it is at the moment each one runs.
 */
package com.sydalia.infra.setup.components.installers.framework;

import com.sydalia.infra.db.DbInstallation;
import com.sydalia.infra.db.DbInstallations;
import com.sydalia.infra.setup.components.processes.SetupProcessFramework;
import com.sydalia.infra.setup.core.installers.InstallerPriority;
import com.sydalia.infra.setup.core.installers.InstallerProcess;
import com.sydalia.infra.setup.core.parameter.SetupParameters;
import com.sydalia.infra.setup.core.process.SetupProcess;
import com.sydalia.infra.setup.core.types.InstallationCode;
import com.sydalia.infra.setup.core.types.mode.FactorySetupMode;
import com.sydalia.shared.exception.PssInternalException;
import com.sydalia.shared.util.requests.progress.GuiApiProgressSubComponent;

public class InstallerCleanOrphanIndepthFocals extends InstallerProcess
{
	/**
	 * Budget per focal: 2 * 60 = 120 units. It is used both in the uninstall estimate and as the
	 * weight of each nested process's progress sub-component.
	 */
	private static final int TIME_PER_PROCESS = 2 * 60;
	
	public InstallerCleanOrphanIndepthFocals(SetupProcess setupProcess) throws PssInternalException
	{
		super(setupProcess);
	}

	@Override
	protected void doEdit() throws PssInternalException
	{
		// do nothing
	}

	@Override
	protected void doInstall() throws PssInternalException
	{
		// do nothing
	}

	@Override
	protected void doUninstall() throws PssInternalException
	{
		// Reloads the list instead of reusing the one counted for the estimate. Focals are handled
		// one after another in list order.
		for (DbInstallation dbInstallation : getIndepthFocalPoints())
		{
			uninstallIndepthFocal(dbInstallation);
		}
	}

	@Override
	protected void doDelete() throws PssInternalException
	{
		// do nothing.
	}

	@Override
	protected InstallerPriority getPriority() throws PssInternalException
	{
		return InstallerPriority.UNINSTALL_FIRST;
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
		// For example, three non-framework focals give 3 * 120 = 360. With none, the estimate is 0
		// and doUninstall loops over nothing.
		return getIndepthFocalPoints().size() * TIME_PER_PROCESS;
	}

	private DbInstallations getIndepthFocalPoints() throws PssInternalException
	{
		DbInstallations focals = new DbInstallations();

		for (DbInstallation dbInstallation : DbInstallations.loadByProxyAndType(getSetupProcess().getProxy(), InstallationCode.FOCAL, false))
		{
			// Framework focals are skipped here, so they are neither uninstalled nor counted.
			if (SetupProcessFramework.isFrameworkInstallation(dbInstallation))
				continue;

			focals.add(dbInstallation);
		}

		return focals;
	}

	private void uninstallIndepthFocal(DbInstallation dbInstallation) throws PssInternalException
	{
		// Read from the outer process's parameters and handed to each nested run.
		String userId = getParameters().getParameterValue("login-user-id", true);
		
		// The nested run gets only these fresh parameters plus the user id, not the outer
		// process's other parameters.
		SetupParameters parameters = new SetupParameters();

		// The process name comes from the product code; a product code P gives "focal-P". The mode
		// is fixed to uninstall, and the target server is passed by its name.
		parameters.setParameter("setup-process", "focal-" + dbInstallation.getProduct().getProductCode());
		parameters.setParameter("setup-mode", FactorySetupMode.UNINSTALL);
		parameters.setParameter("focal-server-machine-name", dbInstallation.getServer().getName());

		// Each nested run reports into a sub-component on the outer GUI API weighted
		// TIME_PER_PROCESS, so its progress fits the 120 units counted per focal.
		GuiApiProgressSubComponent subComponent = new GuiApiProgressSubComponent(getSetupProcess().getGuiApi(), TIME_PER_PROCESS, "indepth focal uninstall");
		SetupProcess.produceAndRun(parameters, subComponent, userId, false);
	}
}
