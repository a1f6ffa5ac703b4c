/*
 * Cleans installation packages once per setup process in every mode, unless the packages-clean
 * parameter is false (it defaults to true). With no specific server, the static cleanPackages
 * cleans through all component installations; otherwise it runs a ServerCleaner for the given
 * server only. Failures go to InstanceUninstallErrorHandler. Progress of TIME_FOR_PACKAGE_CLEAN is
 * reported only when requested and the method reaches its end.
 */
package com.sydalia.infra.setup.components.installers.general;

import com.sydalia.infra.db.DbServer;
import com.sydalia.infra.setup.SetupLogger;
import com.sydalia.infra.setup.core.files.ServerCleaner;
import com.sydalia.infra.setup.core.installers.InstallerPriority;
import com.sydalia.infra.setup.core.installers.InstallerProcessOnce;
import com.sydalia.infra.setup.core.instance.InstanceUninstallErrorHandler;
import com.sydalia.infra.setup.core.process.SetupProcess;
import com.sydalia.infra.setup.core.types.mode.SetupModeUninstall;
import com.sydalia.shared.exception.PssInternalException;

public class InstallerPackagesClean extends InstallerProcessOnce
{
	/**
	 * Public, so callers of the static method can account for the same amount.
	 */
	public final static int TIME_FOR_PACKAGE_CLEAN = 5;

	public InstallerPackagesClean(SetupProcess setupProcess) throws PssInternalException
	{
		super(setupProcess);
	}

	@Override
	protected void doInstall() throws PssInternalException
	{
		cleanPackages();
	}

	@Override
	protected void doUninstall() throws PssInternalException
	{
		cleanPackages();
	}

	@Override
	protected void doEdit() throws PssInternalException
	{
		cleanPackages();
	}

	@Override
	protected InstallerPriority getPriority() throws PssInternalException
	{
		if (getSetupProcess().getMode() instanceof SetupModeUninstall)
			return InstallerPriority.UNINSTALL_LAST;
		else
			return InstallerPriority.POST_COMMIT_INSTALL_HIGH;
	}

	@Override
	protected int getTimeEstimationEdit() throws PssInternalException
	{
		return TIME_FOR_PACKAGE_CLEAN;
	}

	@Override
	protected int getTimeEstimationInstall() throws PssInternalException
	{
		return TIME_FOR_PACKAGE_CLEAN;
	}

	@Override
	protected int getTimeEstimationUninstall() throws PssInternalException
	{
		return TIME_FOR_PACKAGE_CLEAN;
	}

	private void cleanPackages() throws PssInternalException
	{
		// The instance path always reports progress and cleans all servers.
		cleanPackages(getSetupProcess(), true, null);
	}

	// if specificServer is null then all servers will be cleaned.
	public static void cleanPackages(SetupProcess setupProcess, boolean progress, DbServer specificServer) throws PssInternalException
	{
		// Disabled cleanup returns before any progress report, even when progress was requested.
		if (setupProcess.getParameters().getParameterValueAsBooleanWithDefault("packages-clean", true) == false)
		{
			SetupLogger.trace("packages cleanup disabled");
			return;
		}

		SetupLogger.trace("cleaning packages");
		try
		{
			if (specificServer == null)
				setupProcess.getComponentsInstallations().cleanPackages(setupProcess);
			else
			{
				new ServerCleaner(setupProcess, specificServer).clean();
			}
		}
		catch (PssInternalException e)
		{
			// A true result from the handler returns early without reporting progress. A false
			// result falls through to the report below, and the exception is not rethrown.
			if (new InstanceUninstallErrorHandler(setupProcess).handleError(e))
				return;
		}

		// Callers passing false, such as those cleaning a single server, report nothing here.
		if (progress)
		{
			setupProcess.progressReportCompleted(TIME_FOR_PACKAGE_CLEAN, "packages cleanup");
		}
	}
}
