/*
 * Installs and removes the OA collection instance of insight on the component's server. Install,
 * and edit which repeats it, builds the instance path from the server and instance-name, then runs
 * verify, install and action-items scripts in that order. Verify passes the collection mode from
 * oa-form-mode and flags telling the script whether a J2EE collector installation and the TCP
 * layer are present. Uninstall sends the number of OA instances and agents on the server before
 * its main script, then runs an action-items script with only the installation folder.
 */
package com.sydalia.insight.setup.components.installers.apptiers;

import com.sydalia.infra.setup.core.components.ComponentInstallation;
import com.sydalia.infra.setup.core.installers.InstallerComponent;
import com.sydalia.infra.setup.core.installers.InstallerPriority;
import com.sydalia.infra.setup.core.process.SetupProcess;
import com.sydalia.infra.setup.core.scripts.ScriptInput;
import com.sydalia.insight.setup.components.installers.InsightInstallerUtilities;
import com.sydalia.j2ee.setup.components.RegisteredProductJ2ee;
import com.sydalia.oracle.setup.components.RegisteredProductOracle;
import com.sydalia.shared.exception.PssInternalException;

public class InstallerInsightOa extends InstallerComponent
{
	public InstallerInsightOa(SetupProcess setupProcess, ComponentInstallation componentInstallation)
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
		String instanceName = getSetupProcess().getParameters().getParameterValue("instance-name", true);
		// Example: server "srv1" and instance-name "inst1" give
		// "/transient/instances/oa/srv1/inst1". There is no trailing slash, so keys add their own
		// "/".
		String fullPath = "/transient/instances/oa/" + getComponentInstallation().getServer().getName() + "/" + instanceName;

		installVerify(fullPath);
		install(fullPath);
		installActionItems();
	}

	@Override
	protected void doUninstall() throws PssInternalException
	{
		ScriptInput scriptInput = new ScriptInput();
		scriptInput.addLineWithoutValue(getComponentInstallation().getServer().getInstallationFolder());
		// Counts the server's instances, flag false, filtered to the OA technology, and sends the
		// total as amount_of_instances_left_on_server.
		scriptInput.addLine("amount_of_instances_left_on_server", getComponentInstallation().getServer().getInstances(false).filterByTechnology(RegisteredProductOracle.TECHNOLOGY_OA).size());
		new InsightInstallerUtilities().addAmountOfAgents(scriptInput, getComponentInstallation());
		runScriptOnComponentServer("is-oa-uninstall", scriptInput, true,false);

		scriptInput = new ScriptInput();
		scriptInput.addLineWithoutValue(getComponentInstallation().getServer().getInstallationFolder());
		runScriptOnComponentServer("is-oa-uninstall-action-items", scriptInput, true,true);
	}

	private void installVerify(String fullPath) throws PssInternalException
	{
		ScriptInput scriptInput = new ScriptInput();
		scriptInput.addLineWithoutValue(getComponentInstallation().getServer().getInstallationFolder());
		scriptInput.addLineWithoutValue(fullPath);
		// Example key: "/transient/instances/oa/srv1/inst1/oa_collection_mode", with the value
		// taken from the oa-form-mode parameter.
		scriptInput.addLine(fullPath + "/oa_collection_mode", getSetupProcess().getParameters().getParameterValue("oa-form-mode", true));
		String isJ2eeExists = "0";
		// The flag becomes "1" when the server has at least one J2EE collector installation; with
		// none it stays "0".
		if (getComponentInstallation().getServer().getInstallations(false).filterByInstallationType(RegisteredProductJ2ee.INSTALLATION_COLLECTOR).size() > 0)
			isJ2eeExists = "1";
		scriptInput.addLine("is_j2ee_exists", isJ2eeExists);
		// The TCP flag is sent as "1" without any lookup.
		scriptInput.addLine("is_tcp_exists", "1");
		runScriptOnComponentServer("is-oa-verify", scriptInput, true,false);
	}

	private void install(String fullPath) throws PssInternalException
	{
		ScriptInput scriptInput = new ScriptInput();
		scriptInput.addLineWithoutValue(getComponentInstallation().getServer().getInstallationFolder());
		scriptInput.addLineWithoutValue(fullPath);
		runScriptOnComponentServer("is-oa-install", scriptInput, true,false);
	}

	private void installActionItems() throws PssInternalException
	{
		ScriptInput scriptInput = new ScriptInput();
		scriptInput.addLineWithoutValue(getComponentInstallation().getServer().getInstallationFolder());
		// Action items always run with upgrade flag 0.
		scriptInput.addLine("is-action-upgrade", "0");
		runScriptOnComponentServer("is-oa-action-items", scriptInput, true,true);
	}

	@Override
	protected InstallerPriority getPriority()
	{
		return InstallerPriority.INSTALL_NORMAL;
	}

	@Override
	protected int getTimeEstimationEdit() throws PssInternalException
	{
		// Edit reruns the whole install, so it takes the same 15-unit estimate.
		return getTimeEstimationInstall();
	}

	@Override
	protected int getTimeEstimationInstall() throws PssInternalException
	{
		return 15;
	}

	@Override
	protected int getTimeEstimationUninstall() throws PssInternalException
	{
		return 10;
	}
}
