/*
 * Install-once SQL Server SAP installer that runs at normal priority. Edit runs exactly the
 * install steps, and its time estimate is taken from the install estimate, which is 0. Uninstall
 * is also estimated at 0.
 */
package com.sydalia.sqlserver.setup.components.installers.apptiers;

import com.sydalia.infra.setup.core.installers.InstallerPriority;
import com.sydalia.infra.setup.core.installers.InstallerProcessOnce;
import com.sydalia.infra.setup.core.process.SetupProcess;
import com.sydalia.shared.exception.PssInternalException;

public class InstallerSqlServerSap extends InstallerProcessOnce
{
	public InstallerSqlServerSap(SetupProcess setupProcess) throws PssInternalException
	{
		super(setupProcess);
	}

	@Override
	protected void doInstall() throws PssInternalException
	{
	}

	@Override
	protected void doEdit() throws PssInternalException
	{
		// Delegating keeps edit identical to install, so any step added to doInstall also runs on
		// edit.
		doInstall();
	}

	@Override
	protected void doUninstall() throws PssInternalException
	{
	}

	@Override
	protected int getTimeEstimationInstall() throws PssInternalException
	{
		return 0;
	}

	@Override
	protected int getTimeEstimationUninstall() throws PssInternalException
	{
		return 0;
	}

	@Override
	protected int getTimeEstimationEdit() throws PssInternalException
	{
		// Mirrors the install estimate so the two stay equal if that value changes.
		return getTimeEstimationInstall();
	}

	@Override
	protected InstallerPriority getPriority() throws PssInternalException
	{
		return InstallerPriority.INSTALL_NORMAL;
	}
}
