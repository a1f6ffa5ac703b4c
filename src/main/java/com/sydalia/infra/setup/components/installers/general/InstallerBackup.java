/*
 * Runs the backup task once per setup process in every mode, unless the skip-backup parameter is
 * true. Afterwards it reports 3 progress units, which matches every estimate. In uninstall it runs
 * at UNINSTALL_LAST priority; otherwise it runs post-commit at high priority.
 */
package com.sydalia.infra.setup.components.installers.general;

import com.sydalia.infra.setup.SetupLogger;
import com.sydalia.infra.setup.core.installers.InstallerPriority;
import com.sydalia.infra.setup.core.installers.InstallerProcessOnce;
import com.sydalia.infra.setup.core.process.SetupProcess;
import com.sydalia.infra.setup.core.types.mode.SetupModeUninstall;
import com.sydalia.shared.exception.PssInternalException;
import com.sydalia.shared.util.backup.BackupTask;

public class InstallerBackup extends InstallerProcessOnce
{
	/**
	 * Used as the estimate for all three modes and as the amount reported by each.
	 */
	private final static int TIME_FOR_BACKUP = 3;

	public InstallerBackup(SetupProcess setupProcess) throws PssInternalException
	{
		super(setupProcess);
	}

	@Override
	protected void doInstall() throws PssInternalException
	{
		backupIfRequired();
		// Reported whether the backup ran or was skipped, so the progress total matches the
		// estimate in both cases.
		getSetupProcess().progressReportCompleted(TIME_FOR_BACKUP, "backup");
	}

	@Override
	protected void doUninstall() throws PssInternalException
	{
		backupIfRequired();
		getSetupProcess().progressReportCompleted(TIME_FOR_BACKUP, "backup");
	}

	@Override
	protected void doEdit() throws PssInternalException
	{
		backupIfRequired();
		getSetupProcess().progressReportCompleted(TIME_FOR_BACKUP, "backup");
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
		return TIME_FOR_BACKUP;
	}

	@Override
	protected int getTimeEstimationInstall() throws PssInternalException
	{
		return TIME_FOR_BACKUP;
	}

	@Override
	protected int getTimeEstimationUninstall() throws PssInternalException
	{
		return TIME_FOR_BACKUP;
	}

	/**
	 * Public, so it can also be called outside this installer's own mode methods.
	 */
	public void backupIfRequired() throws PssInternalException
	{
		// Defaults to false, so a missing parameter means the backup runs.
		if (getParameters().getParameterValueAsBooleanWithDefault("skip-backup", false))
		{
			SetupLogger.trace("skipping backup");
			return;
		}

		BackupTask.backup();
	}

}
