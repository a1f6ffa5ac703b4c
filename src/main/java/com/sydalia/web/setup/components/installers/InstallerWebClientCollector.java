/*
 * Installs, edits and uninstalls the web client collector by running setup scripts on the
 * component's server. Install always runs the collector scripts. Edit runs them only when a
 * watched setting changed. When settings changed, it then updates each instrumentation and
 * dynamic-instrumentation agent under the proxy, picking a SAP ABAP or generic script per instance
 * from its registry web server type. The agent update is refused with an InfraException when any
 * agent server reports a version below 9.0.0. Optional move/rename parameters are passed to both
 * the install and uninstall scripts.
 */
package com.sydalia.web.setup.components.installers;

import com.sydalia.infra.db.DbInstallation;
import com.sydalia.infra.db.DbInstallations;
import com.sydalia.infra.db.DbInstance;
import com.sydalia.infra.db.DbInstanceInstallation;
import com.sydalia.infra.db.DbInstanceInstallations;
import com.sydalia.infra.db.DbProxy;
import com.sydalia.infra.db.DbProxyTranslatedId;
import com.sydalia.infra.db.DbServer;
import com.sydalia.infra.db.DbServers;
import com.sydalia.infra.setup.core.components.ComponentInstallation;
import com.sydalia.infra.setup.core.components.types.ComponentInstallationType;
import com.sydalia.infra.setup.core.installers.InstallerComponent;
import com.sydalia.infra.setup.core.installers.InstallerPriority;
import com.sydalia.infra.setup.core.process.SetupProcess;
import com.sydalia.infra.setup.core.registry.RegistryWrapper;
import com.sydalia.infra.setup.core.scripts.ScriptInput;
import com.sydalia.infra.setup.core.scripts.ScriptInstallation;
import com.sydalia.infra.update.core.version.ServersVersions;
import com.sydalia.infra.update.core.version.UpdateVersion;
import com.sydalia.shared.exception.InfraException;
import com.sydalia.shared.exception.PssInternalException;
import com.sydalia.web.setup.components.RegisteredProductWeb;
import com.sydalia.web.setup.components.WebClientCollectorSettings;
import com.sydalia.web.setup.components.types.WebServerTypeCode;

public class InstallerWebClientCollector extends InstallerComponent {
	public InstallerWebClientCollector(SetupProcess setupProcess, ComponentInstallation componentInstallation) throws PssInternalException {
		super(setupProcess, componentInstallation);
	}

	@Override
	protected void doInstall() throws PssInternalException {
		// On install the scripts always run, but agents are refreshed only when the collector
		// moved to a different machine, because isSettingsChange(false) checks nothing else.
		runInstallationScripts();
		if (isSettingsChange(false)) {
			updateInstalledAgents();
		}
	}

	@Override
	protected void doEdit() throws PssInternalException {
		// Edit does nothing unless a watched web-instrumentation parameter or the collector's
		// machine name changed; then it reinstalls, restarts the collector and refreshes the
		// agents, in that order.
		if (isSettingsChange(true)) {
			runInstallationScripts();
			updateCollectorScript();
			updateInstalledAgents();
		}
	}

	private void updateCollectorScript() throws PssInternalException {
		ScriptInput input = new ScriptInput();
		// The restart script receives an empty input.
		runScriptOnComponentServer("ww-restart-client-collector", input, true, false);
	}

	private void runInstallationScripts() throws PssInternalException {
		ScriptInput input = new ScriptInput();
		input.setAutoInput(false);
		// Collector settings are written into the input before the move/rename lines, and the same
		// input object is reused for the action-items script below.
		new WebClientCollectorSettings().addParametersForScript(getSetupProcess(), input, true);
		addMoveRenameParameters(input);
		runScriptOnComponentServer("ww-install-collector", input, true, false);
		
		// The action-items script gets every line sent to the install script, plus the current
		// setup mode.
		input.addLine("mode", getSetupProcess().getMode().toString());
		runScriptOnComponentServer("ww-wwcol-action-items", input, true, true);
	}

	@Override
	protected void doUninstall() throws PssInternalException {
		ScriptInput input = new ScriptInput();
		// Both uninstall scripts share this input, so each receives the move/rename lines when
		// they are present.
		addMoveRenameParameters(input);
		runScriptOnComponentServer("ww-wwcol-uninstall", input, true, false);
		
		runScriptOnComponentServer("ww-wwcol-uninstall-action-items", input, true, true);
	}

	private void addMoveRenameParameters(ScriptInput input) throws PssInternalException {
		// The old machine name acts as the switch: without it no lines are added, and with it both
		// the old and new names are copied straight from the parameters.
		if (getParameters().getParameter("move-rename-collector-old-server-machine-name", false) == null) {
			return;
		}
		input.addLineDirect("move-rename-collector-old-server-machine-name", getParameters());
		input.addLineDirect("move-rename-collector-new-server-machine-name", getParameters());
	}

	/**
	 * Returns true when a watched parameter differs from its pre-edit value or when the collector
	 * is being moved. The https port counts only while https is enabled after the edit, so a port
	 * change with https off is ignored. Outside edit mode only the move check runs.
	 */
	private boolean isSettingsChange(boolean forEditMode) throws PssInternalException {
		SetupProcess process = getSetupProcess();
		if (forEditMode) {
			if (process.isParameterBeforeEditChanged("web-instrumentation-enabled", true)) {
				return true;	
			}
			if (process.isParameterBeforeEditChanged("web-instrumentation-server-identification", true)) {
				return true;	
			}
			if (process.isParameterBeforeEditChanged("web-instrumentation-http-port", true)) {
				return true;	
			}
			if (process.isParameterBeforeEditChanged("web-instrumentation-https-enabled", true)) {
				return true;	
			}
			if (process.getParameters().getParameterValueAsBooleanWithDefault("web-instrumentation-https-enabled", false)) {
				if (process.isParameterBeforeEditChanged("web-instrumentation-https-port", true)) {
					return true;	
				}
			}
		}
		
		String oldServer = getParameters().getParameterValue("move-rename-collector-old-server-machine-name", false); 
		String newServer = getParameters().getParameterValue("move-rename-collector-new-server-machine-name", false);
		// Example: old "srv1" and new "srv2" give true; equal names, or either name missing, fall
		// through to false.
		if (oldServer != null && newServer != null) {
			if (!oldServer.equals(newServer)) {
				return true;	
			}
		}
		
		return false;
	}

	/**
	 * Gathers the instance installations of both instrumentation types under the proxy, then
	 * checks their servers' versions, so callers get either a checked list or an exception.
	 */
	private DbInstanceInstallations getUpdatedAgents() throws PssInternalException {
		DbInstanceInstallations agents = new DbInstanceInstallations();
		addUpdatedAgents(agents, RegisteredProductWeb.TYPE_INSTRUMENTATION);
		addUpdatedAgents(agents, RegisteredProductWeb.TYPE_DYNAMIC_INSTRUMENTATION);
	
		ensureVersion(agents);
		return agents;
	}

	private void ensureVersion(DbInstanceInstallations agents) throws PssInternalException {
		ServersVersions versions = new ServersVersions();
		// Each agent server must report at least 9.0.0. Every server below that is collected
		// first, so one exception names all of them.
		UpdateVersion minimum = new UpdateVersion("9.0.0");
		DbServers notOk = new DbServers();
		
		for (DbServer dbServer: agents.getInstallations().getServers()) {
			UpdateVersion serverVersion = versions.getServerVersion(dbServer); 
			if (serverVersion.isLowerThan(minimum)) {
				notOk.add(dbServer);
			}
		}
		
		if (notOk.size() == 0) {
			return;
		}
		
		// The exception carries the names of the failing servers in its "servers" parameter.
		InfraException e = new InfraException(17577, "complete servers upgrade");
		e.setParameter("servers", notOk.getNamesList());
		throw e;
	}

	private void addUpdatedAgents(DbInstanceInstallations agents, ComponentInstallationType type) throws PssInternalException {
		DbProxy proxy = getSetupProcess().getProxy();
		
		// Loads every installation of the given type under the current proxy and adds each of its
		// instances; both types feed the same collection through addIfNotExists.
		for (DbInstallation dbInstallation: DbInstallations.loadByProxyAndType(proxy, type.getInstallationCode(), false)) {
			for (DbInstanceInstallation dbInstanceInstallation : dbInstallation.getInstallationInstances(false)) {
				agents.addIfNotExists(dbInstanceInstallation);
			}
		}
	}

	private void updateInstalledAgents() throws PssInternalException {
		for (DbInstanceInstallation dbInstanceInstallation: getUpdatedAgents()) {
			updateInstalledAgents(dbInstanceInstallation.getInstallation(), dbInstanceInstallation.getInstance());
		}
	}

	private void updateInstalledAgents(DbInstallation dbInstallation, DbInstance dbInstance) throws PssInternalException {
		// The registry web server type decides which script, and which parameter set, the agent
		// receives.
		String registryPath = new WebRegistry(dbInstance).getPathGeneral(true);
		
		String type = RegistryWrapper.getValue(registryPath + "/general/web-server-type", getSetupProcess());
		
		ScriptInput input = new ScriptInput();
		input.setAutoInput(false);
		
		String scriptName = "ww-install-update-agent"; 
		// The instance id is translated to the id the proxy knows it by, and that id is what the
		// scripts receive as instance-id.
		int proxyInstanceId = DbProxyTranslatedId.loadByProxyAndMainId(getSetupProcess().getProxy(), dbInstance.getId(), DbInstance.class.getSimpleName(), true).getIdProxy();
		if (WebServerTypeCode.SAP_WAS_ABAP.equals(type)) {
			addSapAbapParameters(registryPath, input, dbInstance, dbInstallation, proxyInstanceId);
			scriptName = "ww-install-update-sap-agent";
		} else {
			addInstanceParameters(input, dbInstance, dbInstallation, proxyInstanceId);
		}
		
		
		// The script runs on the agent installation's server, not on the collector's server.
		ScriptInstallation script = new ScriptInstallation(getSetupProcess(), scriptName, input, dbInstallation.getServer());
		script.setOldStdoutFormat(true, false);
		script.invoke();
	}
	
	@Override
	protected InstallerPriority getPriority() {
		return InstallerPriority.INSTALL_NORMAL;
	}

	@Override
	protected int getTimeEstimationEdit() throws PssInternalException {
		// Example: three agents give 10 + 3 * 5 = 25. Because getUpdatedAgents runs the version
		// check, this estimate can throw the same exception as the edit itself.
		return getTimeEstimationInstall() + getUpdatedAgents().size() * 5;
	}

	@Override
	protected int getTimeEstimationInstall() throws PssInternalException {
		return 10;
	}

	@Override
	protected int getTimeEstimationUninstall() throws PssInternalException {
		return 10;
	}

	/**
	 * Builds the input for a SAP ABAP agent from the SAP connection values under the instance's
	 * registry path, and sends the password through addPasswordLine.
	 */
	private void addSapAbapParameters(String instancePath, ScriptInput input, DbInstance dbInstance,
			DbInstallation dbInstallation, int proxyInstanceId) throws PssInternalException {
		
		String sapPath = instancePath + "sap/";
		
		input.addLine("system-name", RegistryWrapper.getValue(sapPath + "system-name", getSetupProcess()));
		input.addLine("client-id", RegistryWrapper.getValue(sapPath + "client-id", getSetupProcess()));
		input.addLine("default-app-server", RegistryWrapper.getValue(sapPath + "default-app-server", getSetupProcess()));
		input.addLine("system-number", RegistryWrapper.getValue(sapPath + "system-number", getSetupProcess()));
		input.addLine("username", RegistryWrapper.getValue(sapPath + "username", getSetupProcess()));
		input.addPasswordLine("password", RegistryWrapper.getValue(sapPath + "password", getSetupProcess()));
		
		String webServerRoot = "";
		boolean collectExtended = false;
		// Client-side data is read only when this installation has an instance of either
		// instrumentation type. Otherwise the root is sent empty and collect-extended is sent as
		// 0.
		boolean clientSideInstalled = dbInstallation.getInstallationInstances(false).filterByComponentType(RegisteredProductWeb.TYPE_INSTRUMENTATION).size() > 0 ||
				dbInstallation.getInstallationInstances(false).filterByComponentType(RegisteredProductWeb.TYPE_DYNAMIC_INSTRUMENTATION).size() > 0;  
		if (clientSideInstalled) {
			webServerRoot = RegistryWrapper.getValue(instancePath + "/client-side/web-server-root", getSetupProcess());
			collectExtended = RegistryWrapper.getValueBoolean(instancePath + "/client-side/collect-extended-data", getSetupProcess());	
		}
		
		input.addLine("root-directory", webServerRoot);
		
		// Collector settings are added with false here, unlike the true used for the collector's
		// own install script.
		new WebClientCollectorSettings().addParametersForScript(getSetupProcess(), input, false);
		input.addLine("instance-id", proxyInstanceId);
		input.addLine("collect-extended", collectExtended ? 1 : 0);
		input.addLine("client-side", clientSideInstalled ? 1 : 0);
		// prev-client-side is always sent as 0 to the agent scripts.
		input.addLine("prev-client-side", 0);
	}

	/**
	 * Builds the input for a non-ABAP agent. The instance name and real name come from the
	 * instance registry path, and every other value comes from the general path.
	 */
	private void addInstanceParameters(ScriptInput input, DbInstance dbInstance, DbInstallation dbInstallation, int proxyInstanceId) throws PssInternalException {
		WebRegistry webRegistry = new WebRegistry(dbInstance);
		String generalPath = webRegistry.getPathGeneral(true);
		String instancePath = webRegistry.getPathInstance(true);
		
		String type = RegistryWrapper.getValue(generalPath + "/general/web-server-type", getSetupProcess());
		
		input.addLine("instance-name", RegistryWrapper.getValue(instancePath + "/general/instance-name", getSetupProcess()));
		input.addLine("real-name", RegistryWrapper.getValue(instancePath + "/general/real-name", getSetupProcess()));
		input.addLine("server-type", type);
		
		// IIS, OTHER and SAP J2EE servers get an empty configuration-file; all other types read it
		// from the registry.
		if (WebServerTypeCode.IIS.equals(type) || WebServerTypeCode.OTHER.equals(type) || WebServerTypeCode.SAP_WAS_J2EE.equals(type)) {
			input.addLine("configuration-file", "");
		} else {
			input.addLine("configuration-file", RegistryWrapper.getValue(generalPath + "/general/configuration-file", getSetupProcess()));
		}
		
		
		// SAP J2EE servers send empty server-version, app-type and app-version fields.
		if (WebServerTypeCode.SAP_WAS_J2EE.equals(type)) {
			input.addLine("server-version", "");
			input.addLine("app-type", "");
			input.addLine("app-version", "");	
		} else {
			input.addLine("server-version", RegistryWrapper.getValue(generalPath + "/general/web-server-version", getSetupProcess()));
			input.addLine("app-type", RegistryWrapper.getValue(generalPath + "/general/application", getSetupProcess()));
			input.addLine("app-version", RegistryWrapper.getValue(generalPath + "/general/application-version", getSetupProcess()));
		}
		
		input.addLine("root-directory", RegistryWrapper.getValue(generalPath + "/client-side/web-server-root", getSetupProcess()));

		WebClientCollectorSettings webCollectorSettings = new WebClientCollectorSettings();
		// client-collector-installed is 1 only when the collector settings report enabled for this
		// setup process.
		input.addLine("client-collector-installed", webCollectorSettings.isEnabled(getSetupProcess()) ? 1 : 0);
		
		webCollectorSettings.addParametersForScript(getSetupProcess(), input, false);
		
		boolean manualInst = RegistryWrapper.getValueBoolean(generalPath + "/client-side/static-inst/manual-inst", getSetupProcess());
		input.addLine("manual-inst", manualInst ? 1 : 0);

		boolean modifyInst = RegistryWrapper.getValueBoolean(generalPath + "/general/modify-inst", getSetupProcess());
		input.addLine("modify-inst", modifyInst ? 1 : 0);
		
		input.addLine("instance-id", proxyInstanceId);
		
		boolean collectExtended = RegistryWrapper.getValueBoolean(generalPath + "/client-side/collect-extended-data", getSetupProcess());	
		input.addLine("collect-extended", collectExtended ? 1 : 0);
		
		// These agents are always flagged as client side, unlike the ABAP path, where the flag is
		// computed from the installed instrumentation.
		input.addLine("client-side", 1);
		input.addLine("prev-client-side", 0);
	}
	
	
}
