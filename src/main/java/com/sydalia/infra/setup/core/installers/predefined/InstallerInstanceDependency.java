/*
 * Records or removes a dependency between two instances, with the major and minor instances
 * resolved by the subclass from the setup process. Install builds a DbInstanceDependency from the
 * pair and adds or updates it. Uninstall builds one with a false flag and deletes it. Each of
 * these reports one progress unit. getPriority picks the commit phase from the component's mode.
 */
package com.sydalia.infra.setup.core.installers.predefined;

import com.sydalia.infra.db.DbInstance;
import com.sydalia.infra.db.DbInstanceDependency;
import com.sydalia.infra.setup.core.components.ComponentInstallation;
import com.sydalia.infra.setup.core.installers.InstallerComponent;
import com.sydalia.infra.setup.core.installers.InstallerPriority;
import com.sydalia.infra.setup.core.process.SetupProcess;
import com.sydalia.infra.setup.core.types.mode.SetupModeUninstall;
import com.sydalia.shared.exception.PssInternalException;

public abstract class InstallerInstanceDependency extends InstallerComponent
{
	private static final int TIME_FOR_INSTANCE_DEPENDENCY = 1;
	
	/**
	 * Both resolvers are called again on each install and uninstall, with nothing cached between
	 * the two.
	 */
	protected abstract DbInstance getMajorDbInstance(SetupProcess setupProcess) throws PssInternalException;
	protected abstract DbInstance getMinorDbInstance(SetupProcess setupProcess) throws PssInternalException;
	
	public InstallerInstanceDependency(SetupProcess setupProcess, ComponentInstallation componentInstallation)
			throws PssInternalException
	{
		super(setupProcess, componentInstallation);
	}

	@Override
	protected void doInstall() throws PssInternalException
	{
		DbInstance majorDbInstance = getMajorDbInstance(getSetupProcess());
		DbInstance minorDbInstance = getMinorDbInstance(getSetupProcess());
		DbInstanceDependency dbInstanceDependency = new DbInstanceDependency(majorDbInstance, minorDbInstance, true);
		dbInstanceDependency.addOrUpdate();

		getSetupProcess().progressReportCompleted(TIME_FOR_INSTANCE_DEPENDENCY, "commit of instance.");
	}

	@Override
	protected void doUninstall() throws PssInternalException
	{		
		DbInstance majorDbInstance = getMajorDbInstance(getSetupProcess());
		DbInstance minorDbInstance = getMinorDbInstance(getSetupProcess());
		// Rebuilt from the same two resolvers as doInstall, but with false before delete; progress
		// is reported afterward just as in install.
		DbInstanceDependency dbInstanceDependency = new DbInstanceDependency(majorDbInstance, minorDbInstance, false);
		dbInstanceDependency.delete();
		getSetupProcess().progressReportCompleted(TIME_FOR_INSTANCE_DEPENDENCY, "commit of instance.");
	}

	@Override
	protected void doEdit() throws PssInternalException
	{
	}

	@Override
	protected InstallerPriority getPriority() throws PssInternalException
	{
		// An uninstall mode runs this installer in COMMIT_UNINSTALL_FIRST; every other mode, for
		// example an install, runs it in COMMIT_INSTALL_CONNECTION.
		if (getComponentInstallation().getMode() instanceof SetupModeUninstall)
		{
			return InstallerPriority.COMMIT_UNINSTALL_FIRST;
		}
		else
		{
			return InstallerPriority.COMMIT_INSTALL_CONNECTION;
		}
	}

	@Override
	protected int getTimeEstimationEdit() throws PssInternalException
	{
		return 0;
	}

	@Override
	protected int getTimeEstimationInstall() throws PssInternalException
	{
		return TIME_FOR_INSTANCE_DEPENDENCY;
	}

	@Override
	protected int getTimeEstimationUninstall() throws PssInternalException
	{
		return TIME_FOR_INSTANCE_DEPENDENCY;
	}
}
