/*
 * Installs, edits and uninstalls the SQL Server collector component by running scripts on the
 * component's server. Install runs the collector install script with the instance name, then
 * handles OS authentication and adds action items. Edit does only the last two steps. Uninstall
 * handles OS authentication, runs the uninstall script, then runs a second script that deletes
 * action items, giving it the collector DB server's installation folder. Every step casts the
 * process to SetupProcessAppTierSqlServer.
 */
package com.sydalia.sqlserver.setup.components.installers.apptiers;

import com.sydalia.infra.actionitem.core.ActionItem;
import com.sydalia.infra.db.DbInstallation;
import com.sydalia.infra.services.core.setup.SetupProcessWithOsAuthetication;
import com.sydalia.infra.setup.core.components.ComponentInstallation;
import com.sydalia.infra.setup.core.components.types.ComponentInstallationType;
import com.sydalia.infra.setup.core.installers.InstallerComponent;
import com.sydalia.infra.setup.core.installers.InstallerPriority;
import com.sydalia.infra.setup.core.parameter.SetupParameters;
import com.sydalia.infra.setup.core.process.SetupProcess;
import com.sydalia.infra.setup.core.scripts.ScriptInput;
import com.sydalia.shared.exception.PssInternalException;
import com.sydalia.shared.util.ui.UiMessage;
import com.sydalia.sqlserver.setup.components.processes.SetupProcessAppTierSqlServer;

public class InstallerSqlServerCollector extends InstallerComponent
{
	public InstallerSqlServerCollector(SetupProcess setupProcess, ComponentInstallation installation) throws PssInternalException
	{
		super(setupProcess, installation);
	}

	@Override
	protected void doEdit() throws PssInternalException
	{
		// OS authentication is handled with a null service name, unlike the Symmetric installer,
		// which passes its own service.
		SetupProcessWithOsAuthetication setupProcess = new SetupProcessWithOsAuthetication(getSetupProcess());
		setupProcess.handleOsAuthentication(getComponentInstallation(), null, false);
		SetupProcessAppTierSqlServer setupProcessSql = (SetupProcessAppTierSqlServer) getSetupProcess();
		// Create action items:
		addActionItems(setupProcessSql);
	}

	@Override
	protected void doInstall() throws PssInternalException
	{
		ScriptInput input = getInstallationScriptInput();
		// The install script receives one unkeyed line holding the instance name, built by
		// getInstallationScriptInput.
		runScriptOnComponentServer("sq-install-collector", input, true, false);

		SetupProcessWithOsAuthetication setupProcess = new SetupProcessWithOsAuthetication(getSetupProcess());
		setupProcess.handleOsAuthentication(getComponentInstallation(), null, false);
		SetupProcessAppTierSqlServer setupProcessSql = (SetupProcessAppTierSqlServer) getSetupProcess();
		// Create action items:
		addActionItems(setupProcessSql);
	}

	/**
	 * Returns true only when a DbInstallation is found on the collector DB server for this type's
	 * product code and installation code. A null lookup result means the component is not
	 * installed.
	 */
	protected boolean isComponentInstalled(ComponentInstallationType componentInstallationType) throws PssInternalException
	{
		SetupProcessAppTierSqlServer setupProcessSql = (SetupProcessAppTierSqlServer) getSetupProcess();
		DbInstallation dbInstallation = DbInstallation.loadByServerProductAndType(setupProcessSql.getCollectorDbServer(), componentInstallationType.getProductCode(),
				componentInstallationType.getInstallationCode(), true, false);
		if (dbInstallation == null)
		{
			return false;
		}
		return true;
	}

	/**
	 * Adds the PeopleSoft action item when the extension is selected.
	 * 
	 * @param setupProcessSql
	 * 
	 * @throws PssInternalException
	 */
	private void addActionItems(SetupProcessAppTierSqlServer setupProcessSql) throws PssInternalException
	{
		SetupParameters parameters = setupProcessSql.getParameters();

		// This is the same parameter that InstallerInstanceSqlServer uses to install or uninstall
		// the PeopleSoft extension, so the action item appears only when the extension is set to
		// be installed.
		boolean psoftExtension = parameters.getParameterValueAsBoolean("install-psoft-extension", true);
		if (psoftExtension) {
			UiMessage message = new UiMessage(17632, "install PPS trigger");
			ActionItem actionItem = new ActionItem(getComponentInstallation(), getSetupProcess(), message);
			// The item is appended to the process's shared list. Install and edit each call this
			// once per run.
			getSetupProcess().getActionItems().add(actionItem);
		}
	}

	@Override
	protected void doUninstall() throws PssInternalException
	{
		SetupProcessWithOsAuthetication setupProcess = new SetupProcessWithOsAuthetication(getSetupProcess());
		setupProcess.handleOsAuthentication(getComponentInstallation(), null, false);

		// Execute uninstall:
		ScriptInput input = getInstallationScriptInput();
		// The uninstall script gets the same single instance-name line as the install script.
		runScriptOnComponentServer("sq-sqcol-uninstall", input, true, false);

		SetupProcessAppTierSqlServer setupProcessSql = (SetupProcessAppTierSqlServer) getSetupProcess();

		// Delete action items of sqlcollector on DB server:
		input = new ScriptInput();
		input.setAutoInput(false);
		// The folder comes from the collector DB server, not from the component's own server.
		String homeI3 = setupProcessSql.getCollectorDbServer().getInstallationFolder();
		input.addLine("i3-home", homeI3);
		runScriptOnComponentServer("sq-sqcol-uninstall-action-items", input, true, true);
	}

	/**
	 * Builds input with autoInput turned off and a single unkeyed line holding the process's
	 * instance name. Install and uninstall both use it.
	 */
	private ScriptInput getInstallationScriptInput() throws PssInternalException
	{
		SetupProcessAppTierSqlServer setupProcessSql = (SetupProcessAppTierSqlServer) getSetupProcess();
		ScriptInput input = new ScriptInput();
		input.setAutoInput(false);
		input.addLineWithoutValue(setupProcessSql.getInstanceName());
		return input;
	}

	@Override
	protected InstallerPriority getPriority()
	{
		return InstallerPriority.INSTALL_NORMAL;
	}

	@Override
	protected int getTimeEstimationEdit() throws PssInternalException
	{
		// Edit costs 0 because it runs no scripts. Install is estimated at 5 and uninstall at 10,
		// since uninstall runs two scripts.
		return 0;
	}

	@Override
	protected int getTimeEstimationInstall() throws PssInternalException
	{
		return 5;
	}

	@Override
	protected int getTimeEstimationUninstall() throws PssInternalException
	{
		return 10;
	}
}
