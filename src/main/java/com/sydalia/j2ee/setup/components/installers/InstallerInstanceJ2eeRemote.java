package com.sydalia.j2ee.setup.components.installers;

import com.sydalia.infra.db.DbInstance;
import com.sydalia.infra.setup.core.entities.EntityInstance;
import com.sydalia.infra.setup.core.installers.InstallerPriority;
import com.sydalia.infra.setup.core.installers.InstallerProcessOnce;
import com.sydalia.infra.setup.core.process.SetupProcess;
import com.sydalia.infra.setup.core.process.SetupProcessTier;
import com.sydalia.shared.exception.PssInternalException;

/**
 * Instance commit of a remote J2EE instance. Remote instances are added by the thin install and
 * have no registry of their own, so the setup process only takes them away: uninstall marks the
 * instance unmonitored and delete removes it from the DB.
 */
public class InstallerInstanceJ2eeRemote extends InstallerProcessOnce
{
	private static final int TIME_FOR_INSTANCE = 3;

	public InstallerInstanceJ2eeRemote(SetupProcess setupProcess) throws PssInternalException
	{
		super(setupProcess);
	}

	private DbInstance getDbInstance() throws PssInternalException
	{
		return ((SetupProcessTier) getSetupProcess()).getDbInstance();
	}

	@Override
	protected void doInstall() throws PssInternalException
	{
		// remote instances are installed by the thin install, not by setup
	}

	@Override
	protected void doEdit() throws PssInternalException
	{
	}

	@Override
	protected void doUninstall() throws PssInternalException
	{
		DbInstance dbInstance = getDbInstance();
		dbInstance.setMonitored(false);
		dbInstance.update();
	}

	@Override
	protected void doDelete() throws PssInternalException
	{
		new EntityInstance(getDbInstance()).remove(false);
		getSetupProcess().progressReportCompleted(TIME_FOR_INSTANCE, "commit of remote instance uninstall");
	}

	@Override
	protected InstallerPriority getPriority() throws PssInternalException
	{
		return InstallerPriority.COMMIT_UNINSTALL_INSTANCE;
	}

	@Override
	protected int getTimeEstimationInstall() throws PssInternalException
	{
		return 0;
	}

	@Override
	protected int getTimeEstimationEdit() throws PssInternalException
	{
		return 0;
	}

	@Override
	protected int getTimeEstimationUninstall() throws PssInternalException
	{
		return TIME_FOR_INSTANCE;
	}
}
