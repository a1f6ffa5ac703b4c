/*
 * Runs the alerts attach on install and the detach on uninstall through Attach.alertsAttach,
 * passing false or true as the last argument. It is scheduled after commit and sync. isRequired
 * gates both calls and skips them during a focal move, in manual schema mode, while the pw
 * database is moved, and during any server operation. Edit does nothing, because attach happens in
 * doInstall.
 */
package com.sydalia.alerts.setup.components.installers;

import com.sydalia.infra.main.core.attach.Attach;
import com.sydalia.infra.renamemove.core.focal.FocalAdminMode;
import com.sydalia.infra.renamemove.core.server.ServerOperationMode;
import com.sydalia.infra.setup.core.components.ComponentInstallation;
import com.sydalia.infra.setup.core.installers.InstallerComponent;
import com.sydalia.infra.setup.core.installers.InstallerPriority;
import com.sydalia.infra.setup.core.process.SetupProcess;
import com.sydalia.pw.setup.components.utils.SchemaInstallScript;
import com.sydalia.shared.exception.PssInternalException;

public class InstallerAlertsAttach extends InstallerComponent
{
	/**
	 * These values are returned as the install and uninstall estimates and are also reported as
	 * completed, so the progress matches what was promised.
	 */
	private static final int TIME_INSTALL = 120;
	private static final int TIME_UNINSTALL = 5;

	public InstallerAlertsAttach(SetupProcess setupProcess, ComponentInstallation inst) throws PssInternalException
	{
		super(setupProcess, inst);
	}

	@Override
	protected void doEdit() throws PssInternalException
	{
		// Attach occurs in doInstall.
	}

	private boolean isRequired() throws PssInternalException
	{
		// not required when the focal is being moved
		String focalAdminMode = getParameters().getParameterValueWithDefault("focal-admin-mode", FocalAdminMode.NONE);
		// FocalAdminMode.NONE is the default, so a missing parameter does not count as a move.
		if (FocalAdminMode.MOVE.equals(focalAdminMode))
		{
			return false;
		}

		// not required in manual schema mode
		if (SchemaInstallScript.isManualSchemaEnabledInRegistry(getSetupProcess().getProxy()))
		{
			return false;
		}
		
		boolean movePwDb = getParameters().getParameterValueAsBooleanWithDefault("move-pw-db", false);
		if (movePwDb)
		{
			// checking for a move operation of focal and schemas.
			return false;
		}
		
		// Any mode other than NONE, such as a relocation, skips the attach.
		ServerOperationMode serverOperationMode = ServerOperationMode.produce(getParameters());
		if (!serverOperationMode.equals(ServerOperationMode.NONE))
		{
			// not required while a server operation is in progress
			return false;
		}

		return true;
	}

	@Override
	protected void doInstall() throws PssInternalException
	{
		if (isRequired())
		{
			Attach.alertsAttach(getSetupProcess().getProxy(), getSetupProcess().getGuiApi(), false);
		}

		// Progress is reported even when the attach was skipped, so the full 120 estimated by
		// getTimeEstimationInstall is always consumed.
		getSetupProcess().progressReportCompleted(TIME_INSTALL, "alerts attach");
	}

	@Override
	protected void doUninstall() throws PssInternalException
	{
		if (isRequired())
		{
			// The same gating applies to uninstall, and true selects the detach direction.
			Attach.alertsAttach(getSetupProcess().getProxy(), getSetupProcess().getGuiApi(), true);
		}

		getSetupProcess().progressReportCompleted(TIME_UNINSTALL, "alerts detach");
	}

	@Override
	protected InstallerPriority getPriority() throws PssInternalException
	{
		return InstallerPriority.POST_COMMIT_INSTALL_AFTER_SYNC;
	}

	@Override
	protected int getTimeEstimationEdit() throws PssInternalException
	{
		return 0;
	}

	@Override
	protected int getTimeEstimationInstall() throws PssInternalException
	{
		return TIME_INSTALL;
	}

	@Override
	protected int getTimeEstimationUninstall() throws PssInternalException
	{
		return TIME_UNINSTALL;
	}
}
