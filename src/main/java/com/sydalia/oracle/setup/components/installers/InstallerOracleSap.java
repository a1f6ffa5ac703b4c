/*
 * Sends the SAP connection settings for an Oracle instance to the "or-sap-action-items" script on
 * the component server. Edit reruns install with the current parameters, and uninstall does
 * nothing.
 */
package com.sydalia.oracle.setup.components.installers;

import com.sydalia.infra.setup.core.components.ComponentInstallation;
import com.sydalia.infra.setup.core.installers.InstallerComponent;
import com.sydalia.infra.setup.core.installers.InstallerPriority;
import com.sydalia.infra.setup.core.parameter.SetupParameters;
import com.sydalia.infra.setup.core.process.SetupProcess;
import com.sydalia.infra.setup.core.scripts.ScriptInput;
import com.sydalia.shared.exception.PssInternalException;

public class InstallerOracleSap extends InstallerComponent {
	public InstallerOracleSap(SetupProcess setupProcess, ComponentInstallation componentInstallation)
		throws PssInternalException {
		super(setupProcess, componentInstallation);
	}

	@Override
	protected void doInstall() throws PssInternalException {
		SetupParameters parameters_ = getSetupProcess().getParameters();

		ScriptInput input_ = new ScriptInput();
		input_.setAutoInput(false);

		// The DB server is the component's server name, while the instance comes from the
		// "instance-name" parameter.
		input_.addLine("db-server", getComponentInstallation().getServer().getName());
		input_.addLine("db-instance", parameters_.getParameterValue("instance-name", true));
		input_.addLine(
			"default-app-server",
			parameters_.getParameterValue("oracle-sap-default-application-server", true));
		input_
			.addLine("system-number", parameters_.getParameterValue("oracle-sap-system-number", true));
		input_.addLine("username", parameters_.getParameterValue("oracle-sap-user", true));
		// The already encrypted password parameter is passed through addPasswordLine.
		input_.addPasswordLine("password", parameters_.getParameterValue("oracle-sap-encrypted-password", true));
		input_.addLine("client-id", parameters_.getParameterValue("oracle-sap-client-id", true));

		runScriptOnComponentServer("or-sap-action-items", input_, true, true);

	}

	@Override
	protected void doEdit() throws PssInternalException {
		// Edit re-sends every SAP setting, not just the changed ones.
		doInstall();
	}

	@Override
	protected void doUninstall() throws PssInternalException {
		// no uninstall action
	}

	@Override
	protected int getTimeEstimationInstall() throws PssInternalException {
		return 5;
	}

	@Override
	protected int getTimeEstimationUninstall() throws PssInternalException {
		// Zero matches the empty doUninstall.
		return 0;
	}

	@Override
	protected int getTimeEstimationEdit() throws PssInternalException {
		// Edit costs the same as install because it runs the same script.
		return getTimeEstimationInstall();
	}

	@Override
	protected InstallerPriority getPriority() throws PssInternalException {
		return InstallerPriority.INSTALL_NORMAL;
	}
}
