/*
 * Builds ScriptInput lines from the component server's installation folder, the instance data held
 * by SetupProcessAppTierSap and the agent count. It then runs sp-col-install or sp-col-uninstall
 * on the component's server. Edit runs nothing. Install and uninstall both cast the setup process
 * to SetupProcessAppTierSap, so any other process type fails with a ClassCastException.
 */
package com.sydalia.sap.setup.components.installers;

import com.sydalia.infra.setup.core.components.ComponentInstallation;
import com.sydalia.infra.setup.core.installers.InstallerComponent;
import com.sydalia.infra.setup.core.installers.InstallerPriority;
import com.sydalia.infra.setup.core.installers.InstallerUtilities;
import com.sydalia.infra.setup.core.process.SetupProcess;
import com.sydalia.infra.setup.core.scripts.ScriptInput;
import com.sydalia.sap.setup.components.processes.SetupProcessAppTierSap;
import com.sydalia.shared.exception.PssInternalException;

/**
 * Installs and uninstalls the SAP collector of one instance by running the sp-col scripts on the
 * collector server. The instance settings themselves are written by InstallerInstanceSap and
 * pushed to the collector by InstallerSapCollectorPerInstance, so edit runs nothing here.
 */
public class InstallerSapCollector extends InstallerComponent
{
	public InstallerSapCollector(SetupProcess setupProcess, ComponentInstallation componentInstallation) throws PssInternalException
	{
		super(setupProcess, componentInstallation);
	}

	@Override
	protected void doInstall() throws PssInternalException
	{
		SetupProcessAppTierSap process = (SetupProcessAppTierSap) getSetupProcess();
		ScriptInput scriptInput = new ScriptInput();
		scriptInput.setAutoInput(false);
		scriptInput.addLine("home-dir", getComponentInstallation().getServer().getInstallationFolder());
		// Only install sends an instance id, taken from getAllocatedInstanceId(true). Uninstall
		// sends the name and server only.
		scriptInput.addLine("instance-id", process.getAllocatedInstanceId(true));
		scriptInput.addLine("instance-name", process.getInstanceName());
		scriptInput.addLine("instance-server", process.getInstanceServerName());
		// Install passes false as the first flag, while uninstall passes true. Keep each call as
		// it stands when copying lines between the two methods.
		new InstallerUtilities().addAmountOfAgents(scriptInput, "agents-amount", getComponentInstallation(), false, false);
		runScriptOnComponentServer("sp-col-install", scriptInput, true, false);
	}

	@Override
	protected void doEdit() throws PssInternalException
	{
		// the instance settings reach the collector through InstallerSapCollectorPerInstance
	}

	@Override
	protected void doUninstall() throws PssInternalException
	{
		SetupProcessAppTierSap process = (SetupProcessAppTierSap) getSetupProcess();
		ScriptInput scriptInput = new ScriptInput();
		scriptInput.setAutoInput(false);
		scriptInput.addLine("home-dir", getComponentInstallation().getServer().getInstallationFolder());
		scriptInput.addLine("instance-name", process.getInstanceName());
		scriptInput.addLine("instance-server", process.getInstanceServerName());
		// The first flag is true here, where install passes false, so the agent count is added
		// differently for removal.
		new InstallerUtilities().addAmountOfAgents(scriptInput, "agents-amount", getComponentInstallation(), true, false);
		runScriptOnComponentServer("sp-col-uninstall", scriptInput, true, false);
	}

	@Override
	protected InstallerPriority getPriority() throws PssInternalException
	{
		return InstallerPriority.INSTALL_NORMAL;
	}

	/**
	 * The estimates are 10 for install and 5 for uninstall, relative weights with no unit shown.
	 */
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

	/**
	 * Zero, because doEdit runs no script.
	 */
	@Override
	protected int getTimeEstimationEdit() throws PssInternalException
	{
		return 0;
	}
}
