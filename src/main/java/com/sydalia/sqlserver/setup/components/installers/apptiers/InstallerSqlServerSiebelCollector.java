/*
 * Installs the Siebel collector component on a SQL Server app tier using two scripts on the
 * component's server. The first script stores the Siebel installation path under a transient key
 * built from the collector server's machine name. The second creates action items from the
 * server's installation folder. Edit reruns the whole install, and uninstall runs one script with
 * the folder passed as a keyed "i3-home" line.
 */
package com.sydalia.sqlserver.setup.components.installers.apptiers;

import com.sydalia.infra.setup.core.components.ComponentInstallation;
import com.sydalia.infra.setup.core.installers.InstallerComponent;
import com.sydalia.infra.setup.core.installers.InstallerPriority;
import com.sydalia.infra.setup.core.parameter.SetupParameters;
import com.sydalia.infra.setup.core.process.SetupProcess;
import com.sydalia.infra.setup.core.scripts.ScriptInput;
import com.sydalia.shared.exception.PssInternalException;
import com.sydalia.siebel.setup.components.processes.SetupProcessAppTierSiebel;

public class InstallerSqlServerSiebelCollector extends InstallerComponent
{
	public InstallerSqlServerSiebelCollector(SetupProcess setupProcess, ComponentInstallation installation) throws PssInternalException
	{
		super(setupProcess, installation);
	}

	@Override
	protected void doEdit() throws PssInternalException
	{
		doInstall();
	}

	@Override
	protected void doInstall() throws PssInternalException
	{
		SetupParameters parameters = getSetupProcess().getParameters();

		// Siebel path:
		ScriptInput input = new ScriptInput();
		input.setAutoInput(false);
		// Both parameters are read with the same second argument, true, and are joined into one
		// script line below.
		String collectorServer = parameters.getParameterValue("collector-server-machine-name", true);
		String siebelInstallationPath = parameters.getParameterValue(SetupProcessAppTierSiebel.PARAMETER_SIEBEL_PATH, true);
		// With collector "HOST1" and path "C:\siebel", the line becomes
		// "/transient/instances/siebel/HOST1/path C:\siebel": the key, a space, then the path.
		input.addLineWithoutValue("/transient/instances/siebel/" + collectorServer + "/path " + siebelInstallationPath);
		runScriptOnComponentServer("sq-siebel-install", input, true, false);

		// Action Items:
		input = new ScriptInput();
		input.setAutoInput(false);
		// Here the folder is passed as an unkeyed line, while doUninstall sends the same folder
		// keyed as "i3-home".
		input.addLineWithoutValue(getComponentInstallation().getServer().getInstallationFolder());
		runScriptOnComponentServer("sq-siebel-action-items", input, true, true);
	}

	@Override
	protected void doUninstall() throws PssInternalException
	{
		ScriptInput input = new ScriptInput();
		input.setAutoInput(false);
		input.addLine("i3-home", getComponentInstallation().getServer().getInstallationFolder());
		runScriptOnComponentServer("sq-sqsbl-uninstall", input, true, false);
	}

	@Override
	protected InstallerPriority getPriority() throws PssInternalException
	{
		return InstallerPriority.INSTALL_NORMAL;
	}

	@Override
	protected int getTimeEstimationEdit() throws PssInternalException
	{
		// Edit runs doInstall, so it reuses the install estimate of 10.
		return getTimeEstimationInstall();
	}

	@Override
	protected int getTimeEstimationInstall() throws PssInternalException
	{
		return 10;
	}

	@Override
	protected int getTimeEstimationUninstall() throws PssInternalException
	{
		return 5;
	}
}
