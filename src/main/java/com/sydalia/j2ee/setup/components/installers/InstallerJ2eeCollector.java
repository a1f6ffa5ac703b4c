/*
 * Installs and uninstalls the J2EE collector on its component server by passing key/value input to
 * setup scripts. Install runs the collector script and then the action-items script, and uninstall
 * uses the same order, collector first. Both install inputs start from the same block of values
 * taken from the app-tier process and its parameters. Both also carry the cluster values built by
 * addClusterStdin. Edit does nothing, and its time estimate is zero.
 */
package com.sydalia.j2ee.setup.components.installers;

import com.sydalia.infra.cluster.core.install.SetupProcessAppTierWithCluster;
import com.sydalia.infra.setup.core.components.ComponentInstallation;
import com.sydalia.infra.setup.core.installers.InstallerComponent;
import com.sydalia.infra.setup.core.installers.InstallerPriority;
import com.sydalia.infra.setup.core.process.SetupProcess;
import com.sydalia.infra.setup.core.process.SetupProcessAppTier;
import com.sydalia.infra.setup.core.scripts.ScriptInput;
import com.sydalia.j2ee.setup.components.RegisteredProductJ2ee;
import com.sydalia.shared.exception.PssInternalException;
import com.sydalia.shared.util.string.EnhancedString;

public class InstallerJ2eeCollector extends InstallerComponent
{

	public InstallerJ2eeCollector(SetupProcess a_setupProcess, ComponentInstallation a_componentInstallation) throws PssInternalException
	{
		super(a_setupProcess, a_componentInstallation);
	}

	@Override
	protected void doEdit() throws PssInternalException
	{
		// nothing to do on edit
	}

	@Override
	protected void doInstall() throws PssInternalException
	{
		installOnCollector();
		installActionItems();
	}

	private void installActionItems() throws PssInternalException
	{
		SetupProcessAppTier appTierProcess = (SetupProcessAppTier) getSetupProcess();

		ScriptInput input = new ScriptInput();
		input.setAutoInput(false);
		// These opening lines match those in installOnCollector, so a change to the shared values
		// belongs in both methods.
		input.addLine("install_home", getComponentInstallation().getServer().getInstallationFolder());
		input.addLine("jvm_id", appTierProcess.getInstanceName());
		input.addLine("app_server_vendor", appTierProcess.getParameters().getParameterValue("j2ee-type", true));
		input.addLine("app_server_version", appTierProcess.getParameters().getParameterValue("j2ee-version", true));
		addScriptInputLines(appTierProcess, input);
		// The instrumentation level is fixed at Low, and the action is marked as not an upgrade
		// with "0".
		input.addLine("instrumentation_level", "Low");
		input.addLine("is_action_upgrade", "0");
		addClusterStdin(input);
		input.addLine("started_by_node", appTierProcess.getParameters().getParameterValue("j2ee-weblogic-started-by-node-manager", true));
		// The WebLogic and WebSphere server names are both sent whatever the server type, with
		// "<>" standing in for any name that is unset.
		addStdinNotEmpty(input, "j2ee-weblogic-server");
		addStdinNotEmpty(input, "j2ee-websphere-server");

		runScriptOnComponentServer("je-action-items", input, true, true);
	}

	/**
	 * Substitutes the literal "<>" when the parameter value is null or empty, so the script always
	 * gets a line for the name; for example, an unset j2ee-websphere-server is sent as "<>".
	 */
	private void addStdinNotEmpty(ScriptInput a_input, String a_parameterName) throws PssInternalException
	{
		String value = getParameters().getParameterValue(a_parameterName, false);
		if (new EnhancedString(value).isEmptyOrNull())
		{
			value = "<>";
		}
		a_input.addLine(a_parameterName, value);
	}

	/**
	 * Sends four cluster values: whether this is the first J2EE cluster instance, the is-cluster
	 * and cluster-name values copied directly from the setup process, and the cluster-join flag,
	 * which falls back to false when the parameter is not set.
	 */
	private void addClusterStdin(ScriptInput a_input) throws PssInternalException
	{
		a_input.addLine("is_first_cluster_instance", isFirstClusterInstance());
		a_input.addLineDirect("is-cluster", getSetupProcess());
		a_input.addLineDirect("cluster-name", getSetupProcess());
		boolean isJoin = getParameters().getParameterValueAsBooleanWithDefault("cluster-join", false);
		a_input.addLine("cluster-join", isJoin);
	}

	private boolean isFirstClusterInstance() throws PssInternalException
	{
		// Passes the check to the cluster-aware app-tier helper, scoped by the J2EE technology
		// code.
		return SetupProcessAppTierWithCluster.isFirstClusterInstance(getParameters(), RegisteredProductJ2ee.TECHNOLOGY_J2EE);
	}

	private void installOnCollector() throws PssInternalException
	{
		SetupProcessAppTier appTierProcess = (SetupProcessAppTier) getSetupProcess();

		ScriptInput input = new ScriptInput();
		input.setAutoInput(false);
		input.addLine("install_home", getComponentInstallation().getServer().getInstallationFolder());
		input.addLine("jvm_id", appTierProcess.getInstanceName());
		input.addLine("app_server_vendor", appTierProcess.getParameters().getParameterValue("j2ee-type", true));
		input.addLine("app_server_version", appTierProcess.getParameters().getParameterValue("j2ee-version", true));
		addScriptInputLines(appTierProcess, input);
		input.addLine("instrumentation_level", "Low");

		// The WebLogic and WebSphere admin connection fields are sent as empty strings, whereas
		// addStdinNotEmpty would turn an empty value into "<>".
		input.addLine("wls_admin_host", "");
		input.addLine("wls_username", "");
		input.addLine("wls_password", "");
		input.addLine("wls_port", "");

		input.addLine("was_admin_host", "");
		input.addLine("was_admin_port", "");
		input.addLine("was_username", "");
		input.addLine("was_password", "");
		// The cluster values are appended last, after the admin fields.
		addClusterStdin(input);

		runScriptOnComponentServer("je-install-collector", input, true, false);
	}


	/**
	 * Both install inputs use this method, so the collector script and the action-items script
	 * receive the same JAVA_HOME value.
	 */
	private void addScriptInputLines(SetupProcessAppTier a_appTierProcess, ScriptInput a_input) throws PssInternalException
	{
		a_input.addLine("JAVA_HOME", a_appTierProcess.getParameters().getParameterValue("j2ee-java-home", true));
	}
	
	@Override
	protected void doUninstall() throws PssInternalException
	{
		// The collector is removed before its action items, the same order that install uses.
		uninstall();
		uninstallActionItems();
	}

	private void uninstallActionItems() throws PssInternalException
	{
		SetupProcessAppTier appTierProcess = (SetupProcessAppTier) getSetupProcess();
		
		ScriptInput input = new ScriptInput();
		input.setAutoInput(false);

		// Identifies the collector by its installation-type code and the instance name, then
		// appends the cluster helper's uninstall input and the same cluster values that install
		// sends.
		input.addLine("installation_type", RegisteredProductJ2ee.INSTALLATION_COLLECTOR.getCode());
		input.addLine("instance_id", appTierProcess.getDbInstance().getName());
		
		new SetupProcessAppTierWithCluster(getSetupProcess()).addUninstallScriptInput(input);
		addClusterStdin(input);
		
		runScriptOnComponentServer("je-jecol-uninstall-action-items", input, true, true);
	}
	
	private void uninstall() throws PssInternalException
	{
		SetupProcessAppTier appTierProcess = (SetupProcessAppTier) getSetupProcess();
		
		ScriptInput input = new ScriptInput();
		input.setAutoInput(false);

		// Unlike the action-items uninstall, this input names the component server and carries no
		// cluster values.
		input.addLine("server", getComponentInstallation().getServer().getName());
		input.addLine("installation_type", RegisteredProductJ2ee.INSTALLATION_COLLECTOR.getCode());
		input.addLine("instance_id", appTierProcess.getDbInstance().getName());
		
		runScriptOnComponentServer("je-jecol-uninstall", input, true, false);
	}
	
	@Override
	protected InstallerPriority getPriority()
	{
		// Uses normal install priority, whereas InstallerJ2eeOa uses COMMIT_INSTALL_COLLECTOR.
		return InstallerPriority.INSTALL_NORMAL;
	}

	@Override
	protected int getTimeEstimationEdit() throws PssInternalException
	{
		// Edit does nothing, so its estimate is zero; install is estimated at 15 and uninstall at
		// 20.
		return 0;
	}

	@Override
	protected int getTimeEstimationInstall() throws PssInternalException
	{
		return 15;
	}

	@Override
	protected int getTimeEstimationUninstall() throws PssInternalException
	{
		return 20;
	}
}
