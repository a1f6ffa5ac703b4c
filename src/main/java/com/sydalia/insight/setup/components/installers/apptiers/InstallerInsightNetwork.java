/*
 * Installs the network (TCP) collection component of insight on a server and records what
 * detection finds there. Install and edit both run the is-tcp-detect script. They store the
 * detected kernel device, distributed network, physical server and IP list as setup parameters
 * whose names end with the server name. Install then runs verify, install and action-items scripts
 * only when no network installation is yet recorded on the server. Uninstall runs its scripts only
 * when the network installation there has exactly one instance left. So the per-server scripts run
 * once on the way in and once on the way out.
 */
package com.sydalia.insight.setup.components.installers.apptiers;

import com.sydalia.infra.db.DbInstallation;
import com.sydalia.infra.db.DbServer;
import com.sydalia.infra.parameters.complex.ComplexParameter;
import com.sydalia.infra.setup.core.components.ComponentInstallation;
import com.sydalia.infra.setup.core.installers.InstallerComponent;
import com.sydalia.infra.setup.core.installers.InstallerPriority;
import com.sydalia.infra.setup.core.process.SetupProcess;
import com.sydalia.infra.setup.core.scripts.ScriptInput;
import com.sydalia.infra.setup.core.scripts.ScriptInstallation;
import com.sydalia.infra.setup.core.scripts.result.ScriptResult;
import com.sydalia.infra.setup.core.scripts.result.ScriptResultDetect;
import com.sydalia.insight.setup.components.RegisteredProductInsight;
import com.sydalia.insight.setup.components.installers.InsightInstallerUtilities;
import com.sydalia.shared.exception.InfraException;
import com.sydalia.shared.exception.PssInternalException;

import java.util.ListIterator;

public class InstallerInsightNetwork extends InstallerComponent
{

	public InstallerInsightNetwork(SetupProcess setupProcess, ComponentInstallation componentInstallation)
			throws PssInternalException
	{
		super(setupProcess, componentInstallation);
	}

	@Override
	protected void doEdit() throws PssInternalException
	{
		// Edit does only detection; it never reruns the install scripts.
		detectNetworkSettings();
	}

	@Override
	protected void doInstall() throws PssInternalException
	{
		detectNetworkSettings();

		// Detection runs before this check, so a second install on a server still refreshes that
		// server's detected parameters.
		if (!isFirstOnServer())
			return;

		installScripts();
	}
	
	/**
	 * The network installation is looked up with both flags false; null means none is recorded on
	 * this server yet, so this install is the first.
	 */
	private boolean isFirstOnServer() throws PssInternalException
	{
		DbServer dbServer = getComponentInstallation().getServer();
		DbInstallation dbInstallation = RegisteredProductInsight.TYPE_NETWORK.getDbInstallation(dbServer, false, false);
		if (dbInstallation==null)
			return true;
		
		return false;
		
	}
	
	/**
	 * Looked up with both flags true; for example one instance returns true and two return false.
	 */
	private boolean isLastOnServer() throws PssInternalException
	{
		DbServer dbServer = getComponentInstallation().getServer();
		DbInstallation dbInstallation = RegisteredProductInsight.TYPE_NETWORK.getDbInstallation(dbServer, true, true);
		if (dbInstallation.getInstallationInstances(false).size()==1)
			return true;
		
		return false;
		
	}

	private void installScripts() throws PssInternalException
	{
		DbServer dbServer = getComponentInstallation().getServer();

		ScriptInput scriptInput = new ScriptInput();
		scriptInput.setAutoInput(false);
		scriptInput.addLineWithoutValue(dbServer.getInstallationFolder());
		// Verification runs alone before anything is installed, with only the installation folder
		// as input.
		runScriptOnComponentServer("is-tcp-verify", scriptInput, true, false);

		scriptInput = new ScriptInput();
		scriptInput.setAutoInput(false);
		scriptInput.addLineWithoutValue(dbServer.getInstallationFolder());
		// The install script gets fixed values: upgrade flag 0 and v6-i3-root set to none.
		scriptInput.addLine("is-action-upgrade", "0");
		scriptInput.addLine("v6-i3-root", "none");
		runScriptOnComponentServer("is-tcp-install", scriptInput, true, false);

		scriptInput = new ScriptInput();
		scriptInput.setAutoInput(false);
		scriptInput.addLineWithoutValue(dbServer.getInstallationFolder());
		scriptInput.addLine("is-action-upgrade", "0");
		scriptInput.addLine("v6-i3-root", "none");
		// Action items repeat the install inputs and add planned set to 0; this is the only script
		// in the sequence run with the last flag true.
		scriptInput.addLine("planned", "0");
		runScriptOnComponentServer("is-tcp-actions-items", scriptInput, true, true);
	}

	private void detectNetworkSettings() throws PssInternalException
	{
		DbServer dbServer = getComponentInstallation().getServer();

		ScriptInput scriptInput = new ScriptInput();
		scriptInput.setAutoInput(false);
		scriptInput.addLineWithoutValue(dbServer.getInstallationFolder());
		// Detection input is the installation folder followed by the server name.
		scriptInput.addLineWithoutValue(dbServer.getName());

		ComplexParameter cpNetworkIps;

		ScriptInstallation scriptIs = runScriptOnComponentServer("is-tcp-detect", scriptInput, true, true);
		// When the script was actually run, it must return results; an empty list throws
		// InfraException instead of leaving the parameters unset.
		if (scriptIs.isRunScriptRequired())
		{
			if (scriptIs.getScriptResults().size() == 0)
				throw new InfraException(null, "missing detected data in script is-tcp-detect result");

			ListIterator<ScriptResult> liScriptResults = scriptIs.getScriptResults().listIterator();
			while (liScriptResults.hasNext())
			{
				// Every result is cast to ScriptResultDetect, so any other result type throws
				// ClassCastException.
				ScriptResultDetect scriptResultDetect = (ScriptResultDetect) liScriptResults.next();
				// Names match by substring, not equality, so one detected name could set more than
				// one parameter. Example: on server "srv1" a kernel_device_name result sets
				// "detected-network-kernel-device_srv1".
				if (scriptResultDetect.getDetectedName().indexOf("kernel_device_name") != -1)
					getSetupProcess().getParameters().setParameter("detected-network-kernel-device_" + dbServer.getName(), scriptResultDetect.getDetectedValue());
				if (scriptResultDetect.getDetectedName().indexOf("distributed_network") != -1)
					getSetupProcess().getParameters().setParameter("detected-distributed-network_" + dbServer.getName(), scriptResultDetect.getDetectedValue());
				if (scriptResultDetect.getDetectedName().indexOf("physical_server") != -1)
					getSetupProcess().getParameters().setParameter("detected-physical-server_" + dbServer.getName(), scriptResultDetect.getDetectedValue());
			}

			// The IP list is built from the whole result list, not only the matches above, and
			// stored under "products/insight/hosts/srv1/ips" with item name "ip" for server
			// "srv1".
			cpNetworkIps = new ComplexParameter("detected-network-ips_" + dbServer.getName(), scriptIs.getScriptResults(), "products/insight/hosts/" + dbServer.getName() + "/ips", "ip", null);
		}
		else
		{
			// Detection script was not run: use default device and loopback address
			getSetupProcess().getParameters().setParameter("detected-network-kernel-device_" + dbServer.getName(), "/dev/tcp");
			// On this path the distributed-network and physical-server parameters are not set at
			// all.
			cpNetworkIps = new ComplexParameter("detected-network-ips_" + dbServer.getName(), "ip", "127.0.0.1");
		}

		// Both branches end here, so the IP parameter is always replaced for this server.
		getSetupProcess().getParameters().setParameter(cpNetworkIps);
	}

	@Override
	protected void doUninstall() throws PssInternalException
	{
		// Other instances remain, so the shared uninstall scripts are skipped.
		if (!isLastOnServer())
			return;
		
		DbServer dbServer = getComponentInstallation().getServer();

		ScriptInput scriptInput = new ScriptInput();
		scriptInput.setAutoInput(false);
		scriptInput.addLineWithoutValue(dbServer.getInstallationFolder());
        new InsightInstallerUtilities().addAmountOfAgents(scriptInput, getComponentInstallation());
        // The agent count comes before planned, which is passed as the number 0 rather than the
        // string used at install.
        scriptInput.addLine("planned", 0);
		runScriptOnComponentServer("is-istcp-uninstall", scriptInput, true,false);

		scriptInput = new ScriptInput();
		scriptInput.setAutoInput(false);
		scriptInput.addLineWithoutValue(dbServer.getInstallationFolder());
		// The action-items step gets only the installation folder.
		runScriptOnComponentServer("is-istcp-uninstall-action-items", scriptInput, true, true);
	}

	@Override
	protected InstallerPriority getPriority()
	{
		return InstallerPriority.INSTALL_NORMAL;
	}

	@Override
	protected int getTimeEstimationEdit() throws PssInternalException
	{
		return 5;
	}

	@Override
	protected int getTimeEstimationInstall() throws PssInternalException
	{
		return 20;
	}

	@Override
	protected int getTimeEstimationUninstall() throws PssInternalException
	{
		return 10;
	}
}
