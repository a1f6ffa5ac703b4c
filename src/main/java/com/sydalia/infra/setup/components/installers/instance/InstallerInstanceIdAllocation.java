/*
 * Puts the instance id that the rest of the setup will use into the "allocated-instance-id"
 * parameter. Install takes a recovered instance id if one is given, or else a new id from
 * DatabaseObjectKeyInteger. Uninstall, delete and edit take the "instance-id" parameter, or the id
 * of the process's existing db instance when that parameter is absent. Its priority puts it first
 * on uninstall and high on install. It reports no estimated time in any mode.
 */
package com.sydalia.infra.setup.components.installers.instance;

import com.sydalia.infra.db.DatabaseObjectKeyInteger;
import com.sydalia.infra.setup.components.entries.apptier.EntryAppTierRecoveredInstanceIdValidate;
import com.sydalia.infra.setup.core.installers.InstallerPriority;
import com.sydalia.infra.setup.core.installers.InstallerProcessOnce;
import com.sydalia.infra.setup.core.process.SetupProcess;
import com.sydalia.infra.setup.core.process.SetupProcessAppTier;
import com.sydalia.infra.setup.core.types.mode.SetupModeUninstall;
import com.sydalia.shared.exception.PssInternalException;

public class InstallerInstanceIdAllocation extends InstallerProcessOnce {

	public InstallerInstanceIdAllocation(SetupProcess setupProcess) throws PssInternalException {

		super(setupProcess);

	}

	@Override
	protected void doInstall() throws PssInternalException {

		Integer newId = EntryAppTierRecoveredInstanceIdValidate.getRecoveredInstanceId(getParameters());
		// A null recovered id means none was supplied, so a fresh id is allocated.
		if (newId == null)
			newId = DatabaseObjectKeyInteger.getNewId();

		// Stored as a string here, while initInstanceId passes an int.
		getSetupProcess().getParameters().setParameter("allocated-instance-id", String.valueOf(newId));

	}

	@Override
	protected void doUninstall() throws PssInternalException {

		initInstanceId();
	}

	@Override
	protected void doDelete() throws PssInternalException {

		initInstanceId();
	}

	@Override
	protected void doEdit() throws PssInternalException {

		initInstanceId();

	}

	/**
	 * Sets the allocated instance id from the instance-id parameter, or from the existing instance when it is not given.
	 * 
	 * @throws PssInternalException
	 */

	private void initInstanceId() throws PssInternalException {

		// Requires an app-tier process; any other process type fails this cast.
		SetupProcessAppTier app = (SetupProcessAppTier) getSetupProcess();

		Integer instanceId = getSetupProcess().getParameters().getParameterValueAsInteger("instance-id", false);
		// With no instance-id parameter, the id of the process's existing db instance is used.
		if (instanceId == null)
			instanceId = app.getDbInstance().getId();

		getSetupProcess().getParameters().setParameter("allocated-instance-id", instanceId.intValue());

	}

	@Override
	protected InstallerPriority getPriority() throws PssInternalException {

		if (getSetupProcess().getMode() instanceof SetupModeUninstall)
			return InstallerPriority.UNINSTALL_FIRST;

		return InstallerPriority.INSTALL_HIGH;
	}

	@Override
	protected int getTimeEstimationEdit() throws PssInternalException {

		return 0;

	}

	@Override
	protected int getTimeEstimationInstall() throws PssInternalException {

		return 0;
	}

	@Override
	protected int getTimeEstimationUninstall() throws PssInternalException {

		return 0;
	}

}
