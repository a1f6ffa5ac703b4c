/*
 * Installs and removes the MQ collector instance of insight by running named scripts on the
 * component's server. Edit simply repeats install. Install and uninstall each run a main script
 * first and then an action-items script. The action-items input is shared and carries the MQ home,
 * library and queue-manager name under the instance path, plus the allocated instance id. The
 * setup process must be a SetupProcessAppTierMq; any other type fails with ClassCastException at
 * the cast in each method.
 */
package com.sydalia.insight.setup.components.installers.apptiers;

import com.sydalia.infra.db.DbServer;
import com.sydalia.infra.setup.core.components.ComponentInstallation;
import com.sydalia.infra.setup.core.installers.InstallerComponent;
import com.sydalia.infra.setup.core.installers.InstallerPriority;
import com.sydalia.infra.setup.core.parameter.SetupParameters;
import com.sydalia.infra.setup.core.process.SetupProcess;
import com.sydalia.infra.setup.core.scripts.ScriptInput;
import com.sydalia.insight.setup.components.installers.InsightInstallerUtilities;
import com.sydalia.insight.setup.components.processes.SetupProcessAppTierMq;
import com.sydalia.shared.exception.PssInternalException;

public class InstallerInsightMq extends InstallerComponent
{
	public InstallerInsightMq(SetupProcess setupProcess, ComponentInstallation componentInstallation)
			throws PssInternalException
	{
		super(setupProcess, componentInstallation);
	}

	@Override
	protected void doEdit() throws PssInternalException
	{
		doInstall();
	}

	@Override
	protected void doInstall() throws PssInternalException
	{
		// The instance server, instance name and allocated id used below are only available on the
		// MQ-specific process type.
		SetupProcessAppTierMq setupProcess = (SetupProcessAppTierMq) getSetupProcess();

		ScriptInput scriptInput = new ScriptInput();
		// The install script gets only the installation folder, and automatic input is left at its
		// default, unlike the other inputs in this class.
		scriptInput.addLineWithoutValue(setupProcess.getInstanceDbServer().getInstallationFolder());
		runScriptOnComponentServer("is-mq-install", scriptInput, true,false);

		scriptInput = getActionItemsScriptInput(setupProcess);
		runScriptOnComponentServer("is-mq-action-items-for-install", scriptInput, true,true);
	}

	@Override
	protected void doUninstall() throws PssInternalException
	{
		SetupProcessAppTierMq setupProcess = (SetupProcessAppTierMq) getSetupProcess();
		DbServer dbServer = setupProcess.getInstanceDbServer();

		ScriptInput scriptInput = new ScriptInput();
		scriptInput.setAutoInput(false);
		scriptInput.addLineWithoutValue(dbServer.getInstallationFolder());
        // Example: server "srv1" with instance "q1" gives "/instances/mq/srv1/q1" with no trailing
        // slash. The action-items path is instead built from the collector server name.
        scriptInput.addLineWithoutValue("/instances/mq/" + dbServer.getName() + "/" + setupProcess.getInstanceName());
        // The agent count is appended after the path, so the uninstall script receives folder,
        // path, then the count.
        new InsightInstallerUtilities().addAmountOfAgents(scriptInput, getComponentInstallation());

		runScriptOnComponentServer("is-mq-uninstall", scriptInput, true,false);

		scriptInput = getActionItemsScriptInput(setupProcess);
		runScriptOnComponentServer("is-mq-uninstall-action-items", scriptInput, true,true);
	}
	
	private ScriptInput getActionItemsScriptInput(SetupProcessAppTierMq setupProcess) throws PssInternalException
	{
		ScriptInput scriptInput = new ScriptInput();
		scriptInput.setAutoInput(false);
		SetupParameters setupParameters = setupProcess.getParameters();
		scriptInput.addLineWithoutValue(setupProcess.getInstanceDbServer().getInstallationFolder());
		// Example: collector "col1" and instance "q1" give "/instances/mq/col1/q1/". The trailing
		// slash lets the keys below read "/instances/mq/col1/q1/mq_home" and so on.
		String fullPath = "/instances/mq/" + setupProcess.getCollectorServerName() + "/" + setupProcess.getInstanceName() + "/";
		scriptInput.addLineWithoutValue(fullPath) ;
		// Each value is read with the flag true, like the other required parameters here.
		scriptInput.addLine(fullPath + "mq_home", setupParameters.getParameterValue("mq-home-directory", true));
		scriptInput.addLine(fullPath + "mq_lib", setupParameters.getParameterValue("mq-library", true));
		scriptInput.addLine(fullPath + "mq_qmgr_name",setupParameters.getParameterValue("mq-queue-manager-name", true));
		// The instance id is written under a fixed transient i3fp key rather than under the
		// instance path.
		scriptInput.addLine("/transient/products/i3fp/install/properties/instance_id", setupProcess.getAllocatedInstanceId(true));
		
		return scriptInput ; 
	}

	@Override
	protected InstallerPriority getPriority()
	{
		return InstallerPriority.INSTALL_NORMAL;
	}

	@Override
	protected int getTimeEstimationEdit() throws PssInternalException
	{
		// Edit reruns the full install, so it is estimated at the same 10 units.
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
		return 10;
	}
}
