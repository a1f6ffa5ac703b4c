/*
 * Runs the database sync once per setup process in every mode, unless skip-sync-db is true. It
 * first posts a progress message on the GUI API and then invokes SyncWrapper for this process.
 * Priority is POST_COMMIT_UNINSTALL_SYNC in uninstall mode and POST_COMMIT_INSTALL_SYNC otherwise.
 * The estimate is 20 in every mode, though this class reports no completed units itself.
 */
package com.sydalia.infra.setup.components.installers.general;

import com.sydalia.infra.setup.SetupLogger;
import com.sydalia.infra.setup.core.installers.InstallerPriority;
import com.sydalia.infra.setup.core.installers.InstallerProcessOnce;
import com.sydalia.infra.setup.core.process.SetupProcess;
import com.sydalia.infra.setup.core.types.mode.SetupModeUninstall;
import com.sydalia.shared.exception.PssInternalException;
import com.sydalia.shared.sync.core.SyncWrapper;
import com.sydalia.shared.util.requests.progress.GuiApiProgress;
import com.sydalia.shared.util.ui.UiMessage;

public class InstallerSync extends InstallerProcessOnce
{
	/**
	 * The same estimate for all three modes.
	 */
	private static final int TIME_FOR_SYNC = 20;

	public InstallerSync(SetupProcess setupProcess) throws PssInternalException
	{
		super(setupProcess);
	}

	@Override
	protected void doInstall() throws PssInternalException
	{
		sync();
	}

	@Override
	protected void doUninstall() throws PssInternalException
	{
		sync();
	}

	@Override
	protected void doEdit() throws PssInternalException
	{
		sync();
	}

	@Override
	protected InstallerPriority getPriority() throws PssInternalException
	{
		if (getSetupProcess().getMode() instanceof SetupModeUninstall)
			return InstallerPriority.POST_COMMIT_UNINSTALL_SYNC;
		else
			return InstallerPriority.POST_COMMIT_INSTALL_SYNC;
	}

	@Override
	protected int getTimeEstimationEdit() throws PssInternalException
	{
		return TIME_FOR_SYNC;
	}

	@Override
	protected int getTimeEstimationInstall() throws PssInternalException
	{
		return TIME_FOR_SYNC;
	}

	@Override
	protected int getTimeEstimationUninstall() throws PssInternalException
	{
		return TIME_FOR_SYNC;
	}

	private void sync() throws PssInternalException
	{
		// Defaults to false, so a missing parameter means the sync runs. When skipped, neither the
		// message nor any progress is posted.
		if (getParameters().getParameterValueAsBooleanWithDefault("skip-sync-db", false))
		{
			SetupLogger.trace("skipping sync db");
			return;
		}

		// Posted before invoke, so the message is already shown on the process's GUI API while the
		// sync runs.
		UiMessage uiMessage = new UiMessage(17537, "sync");
		GuiApiProgress.updateProgressMessage(getSetupProcess().getGuiApi(), uiMessage);

		SyncWrapper syncWrapper = new SyncWrapper(getSetupProcess());

		syncWrapper.invoke();
	}

}
