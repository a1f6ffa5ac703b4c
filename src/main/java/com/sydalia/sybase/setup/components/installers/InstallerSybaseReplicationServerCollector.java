/*
 * Runs the replication server collector's install and uninstall scripts on the component's server
 * and applies the collector's OS account around them. getInstallationScriptInput builds one input
 * for both scripts from a SetupProcessApptierReplication: the instance name and server come from
 * the process, and the replication connection values come from its parameters. The account step is
 * delegated to a SetupProcessWithOsAuthetication wrapped around the current process and this
 * component installation. A setup process of any other class fails the cast.
 */
package com.sydalia.sybase.setup.components.installers;

import com.sydalia.infra.services.core.setup.SetupProcessWithOsAuthetication;
import com.sydalia.infra.setup.core.components.ComponentInstallation;
import com.sydalia.infra.setup.core.installers.InstallerComponent;
import com.sydalia.infra.setup.core.installers.InstallerPriority;
import com.sydalia.infra.setup.core.parameter.SetupParameters;
import com.sydalia.infra.setup.core.process.SetupProcess;
import com.sydalia.infra.setup.core.scripts.ScriptInput;
import com.sydalia.shared.exception.PssInternalException;
import com.sydalia.sybase.setup.components.processes.SetupProcessApptierReplication;

/**
 * Collector installer of the Sybase replication server tier. Install runs the collector script on the collector
 * server and then sets the service account when OS authentication is required; uninstall does the
 * same in reverse order. Edit only applies the service account again.
 */
public class InstallerSybaseReplicationServerCollector extends InstallerComponent
{
	public InstallerSybaseReplicationServerCollector(SetupProcess setupProcess, ComponentInstallation installation) throws PssInternalException
	{
		super(setupProcess, installation);
	}

	@Override
	protected void doInstall() throws PssInternalException
	{
		// The script runs before the account step. Uninstall reverses this order, so the account
		// step brackets the collector's lifetime.
		runScriptOnComponentServer("rs-install-collector", getInstallationScriptInput(), true, false);
		handleOsAuthentication();
	}

	@Override
	protected void doEdit() throws PssInternalException
	{
		handleOsAuthentication();
	}

	@Override
	protected void doUninstall() throws PssInternalException
	{
		handleOsAuthentication();
		runScriptOnComponentServer("rs-uninstall-collector", getInstallationScriptInput(), true, false);
	}

	private void handleOsAuthentication() throws PssInternalException
	{
		// A new helper is built on each call, so it sees the process's current state.
		new SetupProcessWithOsAuthetication(getSetupProcess()).handleOsAuthentication(getComponentInstallation(), null, false);
	}

	/**
	 * The instance and its connection, as the verify entry sent them.
	 */
	private ScriptInput getInstallationScriptInput() throws PssInternalException
	{
		SetupProcessApptierReplication process = (SetupProcessApptierReplication) getSetupProcess();
		SetupParameters parameters = process.getParameters();
		ScriptInput input = new ScriptInput();
		input.setAutoInput(false);
		// "instance" is the full tier name, as in "srv1\rep1". "rs-instance" carries only the
		// suffix parameter, "rep1". The Sybase collector sends that suffix under "instance-name"
		// instead.
		input.addLine("instance", process.getInstanceName());
		input.addLine("instance-server", process.getInstanceServerName());
		input.addLine("rs-instance", parameters.getParameterValue("sybase-replication-server-instance-name", true));
		input.addLine("port", parameters.getParameterValue("sybase-replication-server-port", true));
		input.addLine("username", parameters.getParameterValue("sybase-replication-server-i3-user", true));
		// The encrypted password is added by parameter name together with the parameter set, not
		// as a value read here.
		input.addLineDirect("sybase-replication-server-i3-encrypted-password", parameters);
		// This is the inverse of the OS authentication check. With Windows authentication to the
		// PW, it is sent as false.
		input.addLine("connect-to-pw", !process.isOsAuthenticationRequired());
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
		// Edit runs only the account step and no script, so its estimate is 0, while install and
		// uninstall each estimate 5.
		return 0;
	}

	@Override
	protected int getTimeEstimationUninstall() throws PssInternalException
	{
		return 5;
	}
}
