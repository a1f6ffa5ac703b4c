/*
 * Install-once installer for the Symmetric collector, tied to one component installation that
 * supplies the mode, type and target server. Install runs an install script with the instance
 * name, then an action-items script that also gets OS credentials when required, and finally
 * handles OS authentication for a fixed service. Uninstall handles OS authentication first and
 * then runs the collector uninstall script. Both paths skip all work unless the component's mode
 * matches the operation or its type is the Symmetric collector type.
 */
package com.sydalia.sqlserver.setup.components.installers.apptiers;

import com.sydalia.infra.services.core.setup.SetupProcessWithOsAuthetication;
import com.sydalia.infra.setup.core.components.ComponentInstallation;
import com.sydalia.infra.setup.core.installers.InstallerPriority;
import com.sydalia.infra.setup.core.installers.InstallerProcessOnce;
import com.sydalia.infra.setup.core.process.SetupProcess;
import com.sydalia.infra.setup.core.scripts.ScriptInput;
import com.sydalia.infra.setup.core.scripts.ScriptInstallation;
import com.sydalia.infra.setup.core.types.mode.SetupModeInstall;
import com.sydalia.infra.setup.core.types.mode.SetupModeUninstall;
import com.sydalia.shared.exception.PssInternalException;
import com.sydalia.sqlserver.setup.components.RegisteredProductSqlServer;
import com.sydalia.sqlserver.setup.components.processes.SetupProcessAppTierSqlServer;

public class InstallerSqlServerSymmetric extends InstallerProcessOnce
{
	/**
	 * Service name passed to OS authentication handling on both install and uninstall.
	 */
	private static final String SERVICE = "PssMSStorage80";
	/**
	 * Set once in the constructor. Its mode and type control the guards, and its server is where
	 * every script runs.
	 */
	private ComponentInstallation m_installation;

	public InstallerSqlServerSymmetric(SetupProcess setupProcess, ComponentInstallation componentInstallation) throws PssInternalException
	{
		super(setupProcess);

		m_installation = componentInstallation;
	}

	@Override
	protected void doEdit() throws PssInternalException
	{
		doInstall();
	}

	@Override
	protected void doInstall() throws PssInternalException
	{
		// Proceeds when the mode is install. In any other mode it proceeds only for
		// TYPE_SYMMETRIC_COLLECTOR, so an edit-mode component of another type returns here without
		// running anything.
		if (!(m_installation.getMode() instanceof SetupModeInstall)) {
			if (!m_installation.getComponentInstallationType().equals(RegisteredProductSqlServer.TYPE_SYMMETRIC_COLLECTOR)) {
				return;
			}
		}

		SetupProcessAppTierSqlServer setupProcess = (SetupProcessAppTierSqlServer) getSetupProcess();

		ScriptInput input = new ScriptInput();
		input.setAutoInput(false);
		input.addLineWithoutValue(setupProcess.getInstanceName());
		// The script is built directly with the component's server as its target, not through
		// runScriptOnComponentServer.
		ScriptInstallation scriptInstallation = new ScriptInstallation(setupProcess, "sq-install-emc", input, m_installation.getServer());
		scriptInstallation.setOldStdoutFormat(true, false);
		scriptInstallation.invoke();

		input = new ScriptInput();
		input.setAutoInput(false);
		input.addLineWithoutValue(setupProcess.getInstanceName());
		// The three credential lines are added only when the process says OS authentication is
		// required. Otherwise the script gets just the instance name.
		if (setupProcess.isOsAuthenticationRequired()) {
			input.addLineDirect("os-user", setupProcess);
			input.addLineDirect("os-domain", setupProcess);
			input.addLineDirect("os-encrypted-password", setupProcess);
		}

		scriptInstallation = new ScriptInstallation(setupProcess, "sq-action-items-emc", input, m_installation.getServer());
		// Only the action-items script is linked to the component installation. The install script
		// before it is not.
		scriptInstallation.setComponentInstallation(m_installation);
		scriptInstallation.invoke();

		SetupProcessWithOsAuthetication setupProcessOs = new SetupProcessWithOsAuthetication(getSetupProcess());
		// On install, OS authentication is handled after both scripts. On uninstall it is handled
		// before the script.
		setupProcessOs.handleOsAuthentication(m_installation, SERVICE, false);
	}

	@Override
	protected void doUninstall() throws PssInternalException
	{
		// This mirrors the install guard: it proceeds in uninstall mode, or in any other mode only
		// for the Symmetric collector type.
		if (!(m_installation.getMode() instanceof SetupModeUninstall)) {
			if (!m_installation.getComponentInstallationType().equals(RegisteredProductSqlServer.TYPE_SYMMETRIC_COLLECTOR)) {
				return;
			}
		}

		SetupProcessWithOsAuthetication setupProcess = new SetupProcessWithOsAuthetication(getSetupProcess());
		setupProcess.handleOsAuthentication(m_installation, SERVICE, false);

		// Execute uninstall:
		SetupProcessAppTierSqlServer setupProcessSql = (SetupProcessAppTierSqlServer) getSetupProcess();
		ScriptInput input = new ScriptInput();
		input.setAutoInput(false);
		// A fixed token is sent in place of the instance name that the install scripts receive.
		input.addLineWithoutValue("SYMMETRX");
		// The script name is the same one the SQL Server collector uninstall uses, here run on
		// this component's server.
		ScriptInstallation scriptInstallation = new ScriptInstallation(setupProcessSql, "sq-sqcol-uninstall", input, m_installation.getServer());
		scriptInstallation.setOldStdoutFormat(true, false);
		scriptInstallation.invoke();
	}

	@Override
	protected InstallerPriority getPriority()
	{
		return InstallerPriority.INSTALL_NORMAL;
	}

	@Override
	protected int getTimeEstimationEdit() throws PssInternalException
	{
		// Edit runs doInstall, so it reuses the install estimate of 5. Uninstall is also estimated
		// at 5.
		return getTimeEstimationInstall();
	}

	@Override
	protected int getTimeEstimationInstall() throws PssInternalException
	{
		return 5;
	}

	@Override
	protected int getTimeEstimationUninstall() throws PssInternalException
	{
		return 5;
	}
}
