/*
 * Builds script input for the storage mapping agent from the mapping tier process and runs the
 * install or uninstall script on the component's server. getInstallInput reads the instance name
 * from SetupProcessTierStorageMapping and the EMC values from that process's parameters. Each
 * script run gets a freshly built input, so nothing is kept between calls. The setup process must
 * be a SetupProcessTierStorageMapping, or the casts in getInstallInput and doUninstall throw
 * ClassCastException.
 */
package com.sydalia.storage.setup.components.installers;

import com.sydalia.infra.setup.core.components.ComponentInstallation;
import com.sydalia.infra.setup.core.installers.InstallerComponent;
import com.sydalia.infra.setup.core.installers.InstallerPriority;
import com.sydalia.infra.setup.core.parameter.SetupParameters;
import com.sydalia.infra.setup.core.process.SetupProcess;
import com.sydalia.infra.setup.core.scripts.ScriptInput;
import com.sydalia.shared.exception.PssInternalException;
import com.sydalia.storage.setup.components.processes.SetupProcessTierStorageMapping;

/**
 * Installs the storage mapping agent on its server: the script gets the mapping instance and the
 * EMC database file and, when the gatekeeper is enabled, its address. Edit runs the install
 * again with the current values; uninstall removes the agent.
 */
public class InstallerStorageMapping extends InstallerComponent
{
	public InstallerStorageMapping(SetupProcess setupProcess, ComponentInstallation componentInstallation) throws PssInternalException
	{
		super(setupProcess, componentInstallation);
	}

	@Override
	protected void doInstall() throws PssInternalException
	{
		// The input is rebuilt here on every call, so a run always sends the parameter values the
		// process holds at that moment.
		runScriptOnComponentServer("st-mapping-install", getInstallInput(), true, false);
	}

	@Override
	protected void doEdit() throws PssInternalException
	{
		// Edit sends exactly what install sends, so changed EMC or gatekeeper values reach the
		// agent only through the install script.
		doInstall();
	}

	@Override
	protected void doUninstall() throws PssInternalException
	{
		ScriptInput input = new ScriptInput();
		input.setAutoInput(false);
		// Uninstall sends only the instance name, so it needs none of the EMC parameters to be
		// set.
		input.addLine("instance-name", ((SetupProcessTierStorageMapping) getSetupProcess()).getInstanceName());
		runScriptOnComponentServer("st-mapping-uninstall", input, true, false);
	}

	private ScriptInput getInstallInput() throws PssInternalException
	{
		SetupProcessTierStorageMapping process = (SetupProcessTierStorageMapping) getSetupProcess();
		SetupParameters parameters = process.getParameters();
		ScriptInput input = new ScriptInput();
		input.setAutoInput(false);
		input.addLine("instance-name", process.getInstanceName());
		input.addLine("emc-database-file", parameters.getParameterValue("emc-database-file", true));
		// A missing flag counts as false. In that case the line is sent as false, and the ip and
		// port parameters are neither read nor sent.
		boolean gatekeeper = parameters.getParameterValueAsBooleanWithDefault("emc-gatekeeper-enabled", false);
		input.addLine("emc-gatekeeper-enabled", gatekeeper);
		if (gatekeeper)
		{
			// Only an enabled gatekeeper adds these two lines, making four lines after the
			// instance name instead of two.
			input.addLine("emc-gatekeeper-ip", parameters.getParameterValue("emc-gatekeeper-ip", true));
			input.addLine("emc-gatekeeper-port", parameters.getParameterValue("emc-gatekeeper-port", true));
		}
		return input;
	}

	@Override
	protected InstallerPriority getPriority()
	{
		return InstallerPriority.INSTALL_NORMAL;
	}

	@Override
	protected int getTimeEstimationInstall() throws PssInternalException
	{
		return 5;
	}

	@Override
	protected int getTimeEstimationEdit() throws PssInternalException
	{
		// Edit runs the same script as install, so it takes the same estimate of 5.
		return getTimeEstimationInstall();
	}

	@Override
	protected int getTimeEstimationUninstall() throws PssInternalException
	{
		return 5;
	}
}
