/*
 * Installs, reinstalls and removes the per-instance SAP collector by running named scripts against
 * the registry database server installed on the setup process's proxy. Install and edit share one
 * path. That path syncs the proxy, then passes the instance's registry path, a mode of INSTALL or
 * REINSTALL and the allocated instance id to the update-cache script. Uninstall passes only the
 * instance id to a separate script.
 */
package com.sydalia.sap.setup.components.installers;

import com.sydalia.infra.db.DbServer;
import com.sydalia.infra.setup.core.components.ComponentInstallation;
import com.sydalia.infra.setup.core.installers.InstallerComponent;
import com.sydalia.infra.setup.core.installers.InstallerPriority;
import com.sydalia.infra.setup.core.process.SetupProcess;
import com.sydalia.infra.setup.core.scripts.ScriptInput;
import com.sydalia.infra.setup.core.scripts.ScriptInstallation;
import com.sydalia.sap.setup.components.RegisteredProductSap;
import com.sydalia.sap.setup.components.processes.SetupProcessAppTierSap;
import com.sydalia.shared.exception.PssInternalException;
import com.sydalia.shared.sync.SyncProxy;

public class InstallerSapCollectorPerInstance extends InstallerComponent
{
	@Override
	protected void doInstall() throws PssInternalException
	{
		runUpdateCacheScript("INSTALL");
	}

	@Override
	protected void doEdit() throws PssInternalException
	{
		runUpdateCacheScript("REINSTALL");
	}

	private void runUpdateCacheScript(String installMode) throws PssInternalException
	{
		// The proxy is synced before the update-cache script runs; the uninstall path skips this
		// step.
		SyncProxy.syncToProxyStandard(getSetupProcess().getProxy().getId());

		// The cast throws ClassCastException unless this installer runs under the SAP app-tier
		// process.
		SetupProcessAppTierSap setupProcessAppTier = (SetupProcessAppTierSap) getSetupProcess();

		DbServer registryDbServer = RegisteredProductSap.TYPE_FOCAL.getInstalledDbServer(getSetupProcess()
				.getProxy());

		// For server name srv1 and instance PRD the path is /registry/instances/sap/srv1/PRD.
		String registryPath = "/registry/instances/sap/" + setupProcessAppTier.getInstanceServerName() + "/" + setupProcessAppTier.getInstanceName();

		ScriptInput firstScriptInput = new ScriptInput();
		firstScriptInput.setAutoInput(false);
		firstScriptInput.addLine("registry-path", registryPath);
		firstScriptInput.addLine("install-mode", installMode);
		// The true argument is passed the same way on uninstall, so both scripts receive the
		// instance id obtained in the same manner.
		firstScriptInput.addLine("instance-id", setupProcessAppTier.getAllocatedInstanceId(true));

		ScriptInstallation firstScript = new ScriptInstallation(getSetupProcess(), "sp-sap-update-cache", firstScriptInput, registryDbServer);

		firstScript.setOldStdoutFormat(true, false);
		firstScript.invoke();
	}

	@Override
	protected int getTimeEstimationInstall() throws PssInternalException
	{
		// Install, uninstall and edit each report the same estimate of 5.
		return 5;
	}

	@Override
	protected int getTimeEstimationUninstall() throws PssInternalException
	{
		return 5;
	}

	public InstallerSapCollectorPerInstance(SetupProcess setupProcess, ComponentInstallation componentInstallation) throws PssInternalException
	{
		super(setupProcess, componentInstallation);
	}

	@Override
	protected void doUninstall() throws PssInternalException
	{
		SetupProcessAppTierSap processApptier = (SetupProcessAppTierSap) getSetupProcess();
		DbServer registryDbServer = RegisteredProductSap.TYPE_FOCAL.getInstalledDbServer(getSetupProcess()
				.getProxy()); 

		ScriptInput input = new ScriptInput();
		input.setAutoInput(false);
		input.addLine("instance_id", processApptier.getAllocatedInstanceId(true));
		ScriptInstallation script = new ScriptInstallation(getSetupProcess(), "sp-spsid-uninstall", input, registryDbServer);
		script.setOldStdoutFormat(true, false);
		script.invoke();
	}

	@Override
	protected InstallerPriority getPriority() throws PssInternalException
	{
		return InstallerPriority.COMMIT_INSTALL_COLLECTOR;
	}

	@Override
	protected int getTimeEstimationEdit() throws PssInternalException
	{
		return 5;
	}
}
