/*
 * Installs and removes the web collector on the collector database server supplied by the web
 * app-tier setup process, once per machine. Install is skipped when that machine already has a
 * new-collector installation or is the web focal server. Uninstall is skipped on the focal server,
 * and it runs only while the installation has a single remaining instance. Edit does nothing.
 */
package com.sydalia.web.setup.components.installers;

import com.sydalia.infra.db.DbInstallation;
import com.sydalia.infra.db.DbProxy;
import com.sydalia.infra.db.DbServer;
import com.sydalia.infra.setup.core.components.ComponentInstallation;
import com.sydalia.infra.setup.core.installers.InstallerComponent;
import com.sydalia.infra.setup.core.installers.InstallerPriority;
import com.sydalia.infra.setup.core.process.SetupProcess;
import com.sydalia.infra.setup.core.scripts.ScriptInput;
import com.sydalia.infra.setup.core.scripts.ScriptInstallation;
import com.sydalia.shared.exception.PssInternalException;
import com.sydalia.web.setup.components.RegisteredProductWeb;
import com.sydalia.web.setup.components.processes.SetupProcessAppTierWeb;

public class InstallerWebNewCollector extends InstallerComponent {
	public InstallerWebNewCollector(SetupProcess setupProcess, ComponentInstallation componentInstallation) throws PssInternalException {
		super(setupProcess, componentInstallation);
	}
	
	@Override
	protected void doInstall() throws PssInternalException {
		if (isAlreadyInstalledOnThisServer()) {
			return;  //focal server install via Focal installer || another instance install     
		}
		if (isWebFocalServer()) {
			return; // focal server install, not via Focal Installer
		}
		// The cast requires the process to be a SetupProcessAppTierWeb, which supplies the server
		// the script runs on.
		SetupProcessAppTierWeb process = (SetupProcessAppTierWeb) getSetupProcess();
		ScriptInput input = new ScriptInput();
		input.setAutoInput(false);
		ScriptInstallation script = new ScriptInstallation(getSetupProcess(),
				"ww-install-web-collector", input, process.getCollectorDbServer());	
		script.setOldStdoutFormat(true, false);
		script.invoke();
	}
	
	@Override
	protected void doEdit() throws PssInternalException {
	}
	
	@Override
	protected void doUninstall() throws PssInternalException {
		if (isWebFocalServer()) {
			return;
		}
		
		// While other instances still use the collector it stays installed; only the last one
		// removes it.
		if (!isLastInstance()) {
			return;
		}
		
		SetupProcessAppTierWeb process = (SetupProcessAppTierWeb) getSetupProcess();
		ScriptInput input = new ScriptInput();
		input.setAutoInput(false);
		ScriptInstallation script = new ScriptInstallation(getSetupProcess(),
				"ww-uninstall-web-collector", input, process.getCollectorDbServer());	
		script.setOldStdoutFormat(true, false);
		script.invoke();
	}

	/**
	 * Counts the instances on the collector machine's new-collector installation; exactly one
	 * means the instance being uninstalled is the last. Example: two instances return false, so
	 * the script is skipped.
	 */
	private boolean isLastInstance() throws PssInternalException {
		DbProxy dbProxy = getSetupProcess().getProxy();
		String serverName = getParameters().getParameterValue("collector-server-machine-name", true);
		DbServer dbServer = DbServer.loadByProxyAndName(dbProxy, serverName, false, true);
		DbInstallation dbInstallation = DbInstallation.loadByServerProductAndType(dbServer,
				RegisteredProductWeb.PRODUCT_CODE, RegisteredProductWeb.INSTALLATION_NEW_COLLECTOR, 
				false, true);

		if(dbInstallation.getInstallationInstances(false).size() == 1) {
			return true;
		}
		return false;
	}

	private boolean isAlreadyInstalledOnThisServer() throws PssInternalException {
		DbProxy dbProxy = getSetupProcess().getProxy();
		String serverName = getParameters().getParameterValue("collector-server-machine-name", true);
		DbServer dbServer = DbServer.loadByProxyAndName(dbProxy, serverName, false, true);
		// A null result means the collector machine has no new-collector installation yet, so the
		// install goes ahead.
		if (DbInstallation.loadByServerProductAndType(dbServer, RegisteredProductWeb.PRODUCT_CODE, 
				RegisteredProductWeb.INSTALLATION_NEW_COLLECTOR, false, false) == null) {
			return false;
		}
		
		return true;
	}

	private boolean isWebFocalServer() throws PssInternalException {
		String server = getParameters().getParameterValue("collector-server-machine-name", true);
		// Compares the collector machine name with the name of the server where the web focal
		// component is installed under this proxy, using exact, case-sensitive equality.
		return (RegisteredProductWeb.TYPE_FOCAL.getInstalledDbServer(getSetupProcess().getProxy())).getName().equals(server);
	}
	
	@Override
	protected int getTimeEstimationInstall() throws PssInternalException {
		return 5;
	}

	@Override
	protected int getTimeEstimationUninstall() throws PssInternalException {
		return 5;
	}

	@Override
	protected int getTimeEstimationEdit() throws PssInternalException {
		// Edit does no work, so its estimate is zero.
		return 0;
	}

	@Override
	protected InstallerPriority getPriority() throws PssInternalException {
		return InstallerPriority.INSTALL_NORMAL;
	}
}
