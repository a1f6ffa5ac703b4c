/*
 * Installs, edits and uninstalls the web components of one server instance by running a fixed
 * series of external setup scripts. Each script gets a ScriptInput of named lines built from the
 * setup parameters, the target server record and registry values. The constructor loads the target
 * DbServer and records which component types the instance already has, and those flags become the
 * "prev-*" lines that let scripts compare the earlier selection with the new one. Install runs
 * seven scripts and ends with a detection script whose results are stored back as the
 * "web-detected-generic" parameter. Edit runs five of the same scripts, and uninstall runs five
 * removal scripts.
 */
package com.sydalia.web.setup.components.installers;

import com.sydalia.infra.cluster.core.install.SetupProcessAppTierWithCluster;
import com.sydalia.infra.db.DbInstance;
import com.sydalia.infra.db.DbInstanceInstallations;
import com.sydalia.infra.db.DbServer;
import com.sydalia.infra.parameters.complex.ComplexParameter;
import com.sydalia.infra.parameters.complex.ComplexParameterAttribute;
import com.sydalia.infra.parameters.complex.ComplexSubParameter;
import com.sydalia.infra.setup.core.components.ComponentInstallation;
import com.sydalia.infra.setup.core.installers.InstallerPriority;
import com.sydalia.infra.setup.core.installers.InstallerProcessOnce;
import com.sydalia.infra.setup.core.parameter.SetupParameters;
import com.sydalia.infra.setup.core.process.SetupProcess;
import com.sydalia.infra.setup.core.registry.RegistryParameterComplex;
import com.sydalia.infra.setup.core.registry.RegistryWrapper;
import com.sydalia.infra.setup.core.scripts.ScriptInput;
import com.sydalia.infra.setup.core.scripts.ScriptInstallation;
import com.sydalia.infra.setup.core.scripts.result.ScriptResult;
import com.sydalia.infra.setup.core.scripts.result.ScriptResultDetect;
import com.sydalia.infra.setup.core.types.mode.SetupModeEdit;
import com.sydalia.infra.setup.core.types.mode.SetupModeInstall;
import com.sydalia.shared.exception.InfraException;
import com.sydalia.shared.exception.PssInternalException;
import com.sydalia.shared.registry.QuickRegistry;
import com.sydalia.web.setup.components.RegisteredProductWeb;
import com.sydalia.web.setup.components.WebClientCollectorSettings;
import com.sydalia.web.setup.components.processes.SetupProcessAppTierWeb;
import com.sydalia.web.setup.components.types.WebServerTypeCode;

/**
 * @description	Web installation - for all web servers
 *
 */

public class InstallerWebGeneral extends InstallerProcessOnce {

	/**
	 * Both m_server and the three previous-installation flags are filled here, before any do*
	 * method can run. Every script builder reads m_server for the server name and OS lines, so
	 * without this call those lines would fail on a null server. The flags are computed once, at
	 * construction, so all scripts run by this object see the installation state as it was at that
	 * moment, not any change the earlier scripts in the same run make.
	 */
	public InstallerWebGeneral(SetupProcess setupProcess)  throws PssInternalException {
		super(setupProcess);
		calculatePreviousValues();
	}

	/**
	 * The main web install runs first, then the instrumentation and agent updates, then
	 * post-install and action items, and detection last. Each of the two agent-update methods
	 * checks the server type itself and may return without running a script, so not all seven
	 * calls invoke a script. Any script failure surfaces as an exception from invoke and stops the
	 * remaining steps.
	 */
	@Override
	protected void doInstall() throws PssInternalException {
		callInstallWebScript();
		
		callInstallInstrumentationScript();
		
		callUpdateAgentScript();

		callUpdateSapAgentScript();
		
		callPostInstallWebScript();
		
		callInstallActionItemsScript();
				
		callDetectWebScript();
	}

	/**
	 * Same sequence as install minus post-install and detection, so an edit never refreshes the
	 * stored "web-detected-generic" parameter.
	 */
	@Override
	protected void doEdit() throws PssInternalException {
		callInstallWebScript();
		
		callInstallInstrumentationScript();
		
		callUpdateAgentScript();
		
		callUpdateSapAgentScript();
		
		callInstallActionItemsScript();
	}
	
	/**
	 * The removal scripts run in a fixed order: pre-uninstall, instrumentation removal, main
	 * uninstall, post-uninstall, and action items last. Only the final step adds the cluster
	 * uninstall input and ties the run to a component installation.
	 */
	@Override
	protected void doUninstall() throws PssInternalException {
		callPreUninstallScript();

		callWwinsUninstallScript();
		
		callUninstallScript();
		
		callPostUninstallScript();
		
		callUninstallActionItemsScript();
	}

	/**
	 * Fixed priority for this installer; it does not depend on mode or parameters.
	 */
	@Override
	protected InstallerPriority getPriority() throws PssInternalException {
		return InstallerPriority.INSTALL_NORMAL;
	}

	/**
	 * Constant estimate for install; edit reports 20 and uninstall 25 on the same scale.
	 */
	@Override
	protected int getTimeEstimationInstall() throws PssInternalException {
		return 30;
	}

	@Override
	protected int getTimeEstimationEdit() throws PssInternalException {
		return 20;
	}
	@Override
	protected int getTimeEstimationUninstall() throws PssInternalException {
		return 25;
	}
	
	/**
	 * Writes every line under the single key scriptParameterName. A null parameter still produces
	 * one empty line, so the key is always present for the script. Otherwise a "directories"
	 * header line comes first, followed by whatever lines toScriptInputLines yields with the
	 * "directory" tag. For two configured directories the script therefore sees the header and
	 * then the lines for both entries, all under the same key.
	 */
	public static void directoriesComplexParameterToScriptInput(ComplexParameter installDirectories, String scriptParameterName, ScriptInput input) throws PssInternalException {
		if (installDirectories == null) {
			input.addLine(scriptParameterName, "");
		} else {
			input.addLine(scriptParameterName, "directories");
			for (String line : installDirectories.toScriptInputLines("directory", true)) {
				input.addLine(scriptParameterName, line);
			}
		}
	}
	
	/**
	 * Unlike the directories helper, a null parameter adds nothing, so the "application-files" key
	 * may be absent. Each "path" value across the sub-parameters becomes its own line; null or
	 * empty paths are skipped, so three entries with one blank path yield two lines.
	 */
	public static void applicationsComplexParameterToScriptInput(ComplexParameter applications, ScriptInput input) {
		if (applications == null) {
			return;
		}
		
		for (String path : applications.getCrossAttributeValues("path")) {
			if (path != null && !path.equals("")) {
				input.addLine("application-files", path);
			}
		}
	}
	
	/**
	 * Delegates to the cluster setup logic with the web technology, so the answer concerns only
	 * web instances of the cluster.
	 */
	private static boolean isFirstClusterInstance(SetupParameters parameters) throws PssInternalException {
    	return SetupProcessAppTierWithCluster.isFirstClusterInstance(parameters, RegisteredProductWeb.TECHNOLOGY_WEB);
    }
	
	/**
	 * Adds four cluster-related lines. setup-mode and is-cluster are copied straight from the
	 * parameters through addLineDirect. is-advanced-edit falls back to false when the parameter is
	 * missing, so a missing value never fails this call.
	 */
	public static void addClusterInput(ScriptInput input, SetupParameters parameters) throws PssInternalException {
    	input.addLine("is_first_cluster_instance", isFirstClusterInstance(parameters));
		input.addLineDirect("setup-mode", parameters);
		input.addLineDirect("is-cluster", parameters);
		boolean isAdvancedEdit = parameters.getParameterValueAsBooleanWithDefault("is-advanced-edit", false);
		input.addLine("is-advanced-edit", isAdvancedEdit);
	}

	/**
	 * Builds the input for ww-install-web and ww-detect-general-instance-properties. A fresh
	 * object is built on each call, so detection re-reads the parameters and registry instead of
	 * reusing the install input. Booleans are sent as 1 or 0, except the values copied as they
	 * are.
	 */
	private ScriptInput getStdin() throws PssInternalException {
		SetupProcessAppTierWeb webSetupProcess = (SetupProcessAppTierWeb) getSetupProcess();
		SetupParameters parameters = getParameters();
				
		WebServerTypeCode serverType = WebServerTypeCode.produce(parameters);
		
		ScriptInput input = new ScriptInput();
		
		// Every builder in this class turns auto input off before adding its lines.
		input.setAutoInput(false);

		// The install folder comes from the collector database server of the setup process, not
		// from m_server.
		input.addLine("i3root", webSetupProcess.getCollectorDbServer().getInstallationFolder());
		
		// m_server was loaded in the constructor from "collector-server-machine-name".
		input.addLine("server-name", m_server.getName());
		input.addLine("cluster-name", parameters.getParameterValue("cluster-name", true));
		input.addLine("is-cluster", parameters.getParameterValue("is-cluster", true));
		
		input.addLine("instance-name", parameters.getParameterValue("instance-name", true));

		// A missing real name is sent as an empty line rather than failing.
		input.addLine("real-name", parameters.getParameterValueWithDefault("web-real-name", ""));
		
		input.addLine("server-type", serverType);
		
		input.addLine("server-version", parameters.getParameterValueWithDefault("web-server-version", ""));

		// Server types with an empty configuration skip this whole block. Their scripts receive no
		// configuration, application, directory, restart or prev-* lines, only the general ones
		// that follow.
		if (!serverType.isEmptyConfiguration()) {
			input.addLine("configuration-file", parameters.getParameterValueWithDefault("web-configuration-file", ""));
			// Only ORACLE_AS gets the extra Apache configuration line, and only IIS gets the
			// instance number as "iis-id".
			if (WebServerTypeCode.ORACLE_AS.equals(serverType)) {
				input.addLine("apache-conf-file", parameters.getParameterValue("web-apache-configuration-file", true));
			}
			if (WebServerTypeCode.IIS.equals(serverType)) {
				input.addLine("iis-id", parameters.getParameterValue("web-iis-instance-number", true));
			}
	
			input.addLine("app-type", parameters.getParameterValue("web-application-used", true));
			input.addLine("app-version", parameters.getParameterValueWithDefault("web-application-used-version", ""));
			
			directoriesComplexParameterToScriptInput(
					(ComplexParameter) parameters.getParameter("web-instrumentation-directories", false), "install-directories", input);
	
			// The restart permission is encoded as 1 or 0.
			input.addLine("restart-server", parameters.getParameterValueAsBoolean("web-allow-restart", true) ? 1 : 0);

			input.addLine("prev-server-side", m_isServerSideInstalled ? 1 : 0);
			
			// Client side counts as previously installed when either static or dynamic
			// instrumentation was found. For example, an instance with only dynamic
			// instrumentation sends prev-client-side 1, prev-dynamic-inst 1 and prev-manual-inst
			// 0.
			input.addLine("prev-client-side", (m_isStaticInstalled || m_isDynamicInstalled) ? 1 : 0);
			// The manual-instrumentation flag is read from the registry only when static
			// instrumentation exists, under the general path plus
			// "/client-side/static-inst/manual-inst". Otherwise it is sent as 0.
			if (m_isStaticInstalled) {
				WebRegistry registryWeb = new WebRegistry(getParameters());
				
				input.addLine("prev-manual-inst", 
						RegistryWrapper.getValueBoolean(registryWeb.getPathGeneral(true) + "/client-side/static-inst/manual-inst", webSetupProcess) ? 1 : 0);
			}
			else {
				input.addLine("prev-manual-inst", 0);
			}
			
			input.addLine("prev-dynamic-inst", m_isDynamicInstalled ? 1 : 0);
		}
		
		// The document root comes from the setup process, not from a parameter, and is sent for
		// every server type.
		input.addLine("doc-root", webSetupProcess.getWebServerRoot());	
		
		input.addLine("server-side", parameters.getParameterValueAsBoolean("install-filters", true) ? 1 : 0);
		
		input.addLine("client-side", parameters.getParameterValueAsBoolean("install-instrumentation", true) ? 1 : 0);
		
		// Dynamic instrumentation is sent as 1 only when both install-instrumentation and
		// install-dynamic-instrumentation are true. With instrumentation off and dynamic on, the
		// script receives 0.
		input.addLine("dynamic-inst",
				(parameters.getParameterValueAsBoolean("install-instrumentation", true) && 
					parameters.getParameterValueAsBoolean("install-dynamic-instrumentation", true))
						? 1 : 0);
		
		input.addLine("manual-inst", parameters.getParameterValueAsBoolean("web-manual-instrumentation", true) ? 1 : 0);
		// The OS type, flavor and version are converted with toString, so these server values must
		// be non-null.
		input.addLine("os-type", m_server.getOsType().toString());
		input.addLine("os-flavor", m_server.getOsFlavor().toString());
		input.addLine("os-version", m_server.getOsVersion().toString());
		input.addLine("os-model", m_server.getOsHardwareModel());
		input.addLine("os-bits", m_server.getBits());

		input.addLine("web-server-bits", parameters.getParameterValueWithDefault("web-server-bits", ""));
		
        // The allocated instance id is sent with true as the argument, as in every other builder
        // that sends it.
        input.addLine("instance-id", webSetupProcess.getAllocatedInstanceId(true));

        // The v9-upgrade line is appended last.
        addV9Upgrade(input);

		return input;
	}

	/**
	 * Runs the main web installation with the shared input from getStdin. The second old-stdout
	 * flag is false here, as in most scripts of this class.
	 */
	private void callInstallWebScript() throws PssInternalException {
		ScriptInstallation ss = new ScriptInstallation(getSetupProcess(), 
				"ww-install-web", getStdin(), m_server);

		ss.setOldStdoutFormat(true, false);
		ss.invoke();
	}
	
	/**
	 * Runs detection with true as the second old-stdout flag, which the action-item scripts also
	 * pass.
	 */
	private void callDetectWebScript() throws PssInternalException {
		ScriptInstallation ss = new ScriptInstallation(getSetupProcess(), 
				"ww-detect-general-instance-properties", getStdin(), m_server);

		ss.setOldStdoutFormat(true, true);
		ss.invoke();

		// The result parameter is created empty and filled only from detection lines.
		ComplexParameter cs = new ComplexParameter("web-detected-generic", "");
		// Results are read only when isRunScriptRequired reports true. Otherwise the parameter
		// stays empty.
		if (ss.isRunScriptRequired()) {
			for (ScriptResult line : ss.getScriptResults()) {
				// Other result kinds are ignored. Each detect result becomes one sub-parameter
				// holding a "path" attribute for the detected name and a "value" attribute for the
				// detected value.
				if (line instanceof ScriptResultDetect) {
					ScriptResultDetect r = (ScriptResultDetect)line;
					ComplexSubParameter cp = new ComplexSubParameter();
					cp.addAttribute(new ComplexParameterAttribute("path", r.getDetectedName()));
					cp.addAttribute(new ComplexParameterAttribute("value", r.getDetectedValue()));
					cs.addSubParameter(cp);
				}
			}
		}
		// The parameter is stored even when no results were collected, so an empty
		// "web-detected-generic" can be set.
		getParameters().setParameter(cs);
	}

	/**
	 * Finds the installation to associate the action items call to
	 */
	public static ComponentInstallation getComponentInstallation(SetupProcess sp) throws PssInternalException {
		// The lookups run in a fixed order: filters first, then dynamic instrumentation, then
		// static instrumentation, and the first match wins. An instance with both instrumentation
		// types but no filters is therefore tied to the dynamic one. When none of the three
		// exists, an InfraException is thrown, which makes both action-item scripts fail before
		// they run.
		SetupProcessAppTierWeb webSetupProcess = (SetupProcessAppTierWeb) sp;
		
		ComponentInstallation ci;
		
		ci = webSetupProcess.getComponentsInstallations().getComponentInstallation(RegisteredProductWeb.TYPE_FILTERS);
		if (ci != null) {
			return ci;
		}
		
		ci = webSetupProcess.getComponentsInstallations().getComponentInstallation(RegisteredProductWeb.TYPE_DYNAMIC_INSTRUMENTATION);
		if (ci != null) {
			return ci;
		}
		
		ci = webSetupProcess.getComponentsInstallations().getComponentInstallation(RegisteredProductWeb.TYPE_INSTRUMENTATION);
		if (ci != null) {
			return ci;
		}

		throw new InfraException(null, "failed locating relevant installation for action item");
	}
	
	private void callInstallInstrumentationScript() throws PssInternalException {
		SetupProcessAppTierWeb webSetupProcess = (SetupProcessAppTierWeb) getSetupProcess();
		SetupParameters parameters = getParameters();
		
		WebServerTypeCode serverType = WebServerTypeCode.produce(parameters);
		
		// No reason to call script if there is no configuration
		if (serverType.isEmptyConfiguration()) {
			return;
		}

		// This input is built independently of getStdin and carries only the lines the
		// instrumentation script reads.
		ScriptInput input = new ScriptInput();
		input.setAutoInput(false);

		input.addLine("instance-name", parameters.getParameterValue("instance-name", true));
		
		input.addLine("real-name", parameters.getParameterValueWithDefault("web-real-name", ""));
		
		input.addLine("server-type", serverType);

		// Here a missing application type is sent as empty, whereas getStdin and the action-items
		// input require it.
		input.addLine("app-type", parameters.getParameterValueWithDefault("web-application-used", ""));
		input.addLine("app-version", parameters.getParameterValueWithDefault("web-application-used-version", ""));
		input.addLine("root-directory", webSetupProcess.getWebServerRoot());
		
		input.addLine("manual-inst", parameters.getParameterValueAsBoolean("web-manual-instrumentation", true) ? 1 : 0);
		// modify-inst comes from "web-modify-instrumentation" and is sent as 1 or 0.
		input.addLine("modify-inst", parameters.getParameterValueAsBoolean("web-modify-instrumentation", true) ? 1 : 0);
		
		input.addLine("dynamic-inst",
				(parameters.getParameterValueAsBoolean("install-instrumentation", true) && 
					parameters.getParameterValueAsBoolean("install-dynamic-instrumentation", true))
						? 1 : 0);
		input.addLine("client-side", parameters.getParameterValueAsBoolean("install-instrumentation", true) ? 1 : 0);
		
		// The previous-state lines use the same flags as getStdin, computed in the constructor.
		input.addLine("prev-dynamic-inst", m_isDynamicInstalled ? 1 : 0);
		input.addLine("prev-client-side", (m_isStaticInstalled || m_isDynamicInstalled) ? 1 : 0);
		
		// The newly requested directories go under "install-directories". The previously installed
		// set follows under "previous-directories", so the script can compare the two lists.
		directoriesComplexParameterToScriptInput(
				(ComplexParameter) parameters.getParameter("web-instrumentation-directories", false), "install-directories", input);

		// When static instrumentation existed, its directory list is rebuilt from the registry at
		// static-inst/directories through the proxy. The earlier document root and manual flag are
		// read from the same general path.
		if (m_isStaticInstalled) {
			String prefix = new WebRegistry(getParameters()).getPathGeneral(true);

			RegistryParameterComplex rc = new RegistryParameterComplex(
					"web-instrumentation-directories", prefix + "/client-side/static-inst/directories");
			ComplexParameter cp = new ComplexParameter(
					"web-instrumentation-directories", rc.getFromRegistry(webSetupProcess.getProxy()));

			directoriesComplexParameterToScriptInput(cp, "previous-directories", input);
			
			input.addLine("prev-doc-root", RegistryWrapper.getValue(prefix + "/client-side/web-server-root", webSetupProcess));
			input.addLine("prev-manual-inst", RegistryWrapper.getValueBoolean(prefix + "/client-side/static-inst/manual-inst", webSetupProcess) ? 1 : 0);
		}
		else {
			input.addLine("previous-directories", "");
			input.addLine("prev-doc-root", "");
			input.addLine("prev-manual-inst", 0);
		}

		ScriptInstallation ss = new ScriptInstallation(webSetupProcess, 
				"ww-install-instrumentation", input, m_server);
		// Expected time is set to 0 here and in the other helper scripts. Only the main install,
		// detection and action-item scripts leave it unset.
		ss.setExpectedTimeSeconds(0);
		ss.setOldStdoutFormat(true, false);
		ss.invoke();
	}

	
	private void callUpdateAgentScript() throws PssInternalException {
		SetupProcessAppTierWeb webSetupProcess = (SetupProcessAppTierWeb) getSetupProcess();
		SetupParameters parameters = getParameters();
		
		WebServerTypeCode serverType = WebServerTypeCode.produce(parameters);

		// SAP ABAP servers are handled by callUpdateSapAgentScript, so this method returns at once
		// for that type.
		if (WebServerTypeCode.SAP_WAS_ABAP.equals(serverType)) {
			return;
		}
		// No reason to call script if client side part is not selected
		if (!parameters.getParameterValueAsBoolean("install-instrumentation", true)) {
			return;
		}

		// Unlike getStdin, the configuration file and server version are sent here for every
		// non-SAP type, with empty defaults.
		ScriptInput input = new ScriptInput();
		input.setAutoInput(false);

		input.addLine("instance-name", parameters.getParameterValue("instance-name", true));
		
		input.addLine("real-name", parameters.getParameterValueWithDefault("web-real-name", ""));
		
		input.addLine("server-type", serverType);

		input.addLine("configuration-file", 		parameters.getParameterValueWithDefault("web-configuration-file", ""));
		input.addLine("server-version", 			parameters.getParameterValueWithDefault("web-server-version", ""));

		input.addLine("app-type", parameters.getParameterValueWithDefault("web-application-used", ""));
		input.addLine("app-version", parameters.getParameterValueWithDefault("web-application-used-version", ""));
		input.addLine("root-directory", webSetupProcess.getWebServerRoot());
		
		// The collector flag is sent first, and then the collector settings add their own lines;
		// false is passed as their last argument.
		WebClientCollectorSettings webCollectorSettings = new WebClientCollectorSettings();
		input.addLine("client-collector-installed", webCollectorSettings.isEnabled(webSetupProcess) ? 1 : 0);
		webCollectorSettings.addParametersForScript(webSetupProcess, input, false);
		
		input.addLine("manual-inst", parameters.getParameterValueAsBoolean("web-manual-instrumentation", true) ? 1 : 0);
		input.addLine("modify-inst", parameters.getParameterValueAsBoolean("web-modify-instrumentation", true) ? 1 : 0);
		input.addLine("instance-id", webSetupProcess.getAllocatedInstanceId(true));
		// collect-extended comes from the "web-detected-collect-extended-information" parameter
		// and is sent as 1 or 0.
		input.addLine("collect-extended", parameters.getParameterValueAsBoolean("web-detected-collect-extended-information", true) ? 1 : 0);

		input.addLine("client-side", parameters.getParameterValueAsBoolean("install-instrumentation", true) ? 1 : 0);
		// Client side counts as previously installed when either static or dynamic instrumentation
		// was found.
		input.addLine("prev-client-side", (m_isStaticInstalled || m_isDynamicInstalled) ? 1 : 0);

		ScriptInstallation ss = new ScriptInstallation(webSetupProcess, 
				"ww-install-update-agent", input, m_server);
		ss.setExpectedTimeSeconds(0);
		ss.setOldStdoutFormat(true, false);
		ss.invoke();
	}

	/**
	 * Runs only for SAP ABAP servers with instrumentation selected.
	 */
	private void callUpdateSapAgentScript() throws PssInternalException {
		SetupProcessAppTierWeb webSetupProcess = (SetupProcessAppTierWeb) getSetupProcess();
		SetupParameters parameters = getParameters();
		
		// Here the raw "web-type" string is compared, not the code built by
		// WebServerTypeCode.produce.
		String serverType = parameters.getParameterValue("web-type", true);

		if (!WebServerTypeCode.SAP_WAS_ABAP.equals(serverType)) {
			return;
		}
		// No reason to call script if client side part is not selected
		if (!parameters.getParameterValueAsBoolean("install-instrumentation", true)) {
			return;
		}

		ScriptInput input = new ScriptInput();
		input.setAutoInput(false);

		// The SAP connection values are all requested with true as the second argument, unlike the
		// optional values read elsewhere with defaults.
		input.addLine("system-name", parameters.getParameterValue("web-sap-system-name", true));
		input.addLine("client-id", parameters.getParameterValue("web-sap-client-id", true));
		input.addLine("default-app-server", parameters.getParameterValue("web-sap-default-application-server", true));
		input.addLine("system-number", parameters.getParameterValue("web-sap-system-number", true));
		input.addLine("username", parameters.getParameterValue("web-sap-i3-user", true));
		// The stored encrypted password goes through addPasswordLine instead of addLine.
		input.addPasswordLine("password", parameters.getParameterValue("web-sap-i3-encrypted-password", true));

		input.addLine("root-directory", webSetupProcess.getWebServerRoot());
		
		// Unlike the non-SAP update, no client-collector-installed line is sent, only the lines
		// the collector settings add.
		WebClientCollectorSettings webCollectorSettings = new WebClientCollectorSettings();
		webCollectorSettings.addParametersForScript(webSetupProcess, input, false);
		input.addLine("instance-id", webSetupProcess.getAllocatedInstanceId(true));
		input.addLine("collect-extended", parameters.getParameterValueAsBoolean("web-detected-collect-extended-information", true) ? 1 : 0);
		input.addLine("client-side", parameters.getParameterValueAsBoolean("install-instrumentation", true) ? 1 : 0);
		input.addLine("prev-client-side", (m_isStaticInstalled || m_isDynamicInstalled) ? 1 : 0);

		ScriptInstallation ss = new ScriptInstallation(webSetupProcess, 
				"ww-install-update-sap-agent", input, m_server);
		ss.setExpectedTimeSeconds(0);
		ss.setOldStdoutFormat(true, false);
		ss.invoke();
	}
	
	/**
	 * Carries most of the getStdin lines but no prev-* lines, no Apache configuration line for
	 * ORACLE_AS, and no instance id. It adds modify-inst, which getStdin does not send.
	 */
	private void callPostInstallWebScript() throws PssInternalException {
		SetupProcessAppTierWeb webSetupProcess = (SetupProcessAppTierWeb) getSetupProcess();
		SetupParameters parameters = getParameters();

		WebServerTypeCode serverType = WebServerTypeCode.produce(parameters);
		
		ScriptInput input = new ScriptInput();
		input.setAutoInput(false);
		
		input.addLine("i3root", webSetupProcess.getCollectorDbServer().getInstallationFolder());
		
		input.addLine("real-name", parameters.getParameterValueWithDefault("web-real-name", ""));
		
		input.addLine("server-name", m_server.getName());
		input.addLine("instance-name", parameters.getParameterValue("instance-name", true));
		
		input.addLine("server-type", serverType);
		
		input.addLine("server-version", parameters.getParameterValueWithDefault("web-server-version", ""));

		// Server types with an empty configuration again skip the configuration, application,
		// directory and restart lines.
		if (!serverType.isEmptyConfiguration()) {
			input.addLine("configuration-file", parameters.getParameterValueWithDefault("web-configuration-file", ""));
			if (WebServerTypeCode.IIS.equals(serverType)) {
				input.addLine("iis-id", parameters.getParameterValue("web-iis-instance-number", true));
			}
	
			input.addLine("app-type", parameters.getParameterValue("web-application-used", true));
			input.addLine("app-version", parameters.getParameterValueWithDefault("web-application-used-version", ""));
			
			directoriesComplexParameterToScriptInput(
					(ComplexParameter) parameters.getParameter("web-instrumentation-directories", false), "install-directories", input);
	
			input.addLine("restart-server", parameters.getParameterValueAsBoolean("web-allow-restart", true) ? 1 : 0);
		}
		
		input.addLine("server-side", parameters.getParameterValueAsBoolean("install-filters", true) ? 1 : 0);
		
		input.addLine("client-side", parameters.getParameterValueAsBoolean("install-instrumentation", true) ? 1 : 0);
		
		input.addLine("dynamic-inst",
				(parameters.getParameterValueAsBoolean("install-instrumentation", true) && 
					parameters.getParameterValueAsBoolean("install-dynamic-instrumentation", true))
						? 1 : 0);

		input.addLine("manual-inst", parameters.getParameterValueAsBoolean("web-manual-instrumentation", true) ? 1 : 0);

		input.addLine("os-type", m_server.getOsType().toString());
		input.addLine("os-flavor", m_server.getOsFlavor().toString());
		input.addLine("os-version", m_server.getOsVersion().toString());
		input.addLine("os-model", m_server.getOsHardwareModel());

		input.addLine("os-bits", m_server.getBits());
		input.addLine("web-server-bits", parameters.getParameterValueWithDefault("web-server-bits", ""));
		
		// modify-inst comes from "web-modify-instrumentation" and is sent as 1 or 0.
		input.addLine("modify-inst", parameters.getParameterValueAsBoolean("web-modify-instrumentation", true) ? 1 : 0);

		addV9Upgrade(input);

		ScriptInstallation ss = new ScriptInstallation(webSetupProcess, 
				"ww-web-post-install", input, m_server);
		ss.setExpectedTimeSeconds(0);
		ss.setOldStdoutFormat(true, false);
		ss.invoke();
	}
	
	/**
	 * Builds the fullest input of the class. It includes previous-state values, edit-only registry
	 * reads and cluster lines, and it is tied to a component installation.
	 */
	private void callInstallActionItemsScript() throws PssInternalException {
		SetupProcessAppTierWeb webSetupProcess = (SetupProcessAppTierWeb) getSetupProcess();
		SetupParameters parameters = getParameters();

		WebServerTypeCode serverType = WebServerTypeCode.produce(parameters);
		
		ScriptInput input = new ScriptInput();
		input.setAutoInput(false);
		
		input.addLine("i3root", webSetupProcess.getCollectorDbServer().getInstallationFolder());
		
		input.addLine("server-name", m_server.getName());
		input.addLine("instance-name", parameters.getParameterValue("instance-name", true));
		input.addLine("real-name", parameters.getParameterValueWithDefault("web-real-name", ""));
		input.addLine("server-type", serverType);
		
		// The registry prefix is computed once, before any branch, because both the previous-state
		// reads and the edit-mode bits lookup need it.
		WebRegistry registryWeb = new WebRegistry(getParameters());
		String prefix = registryWeb.getPathGeneral(true);

		if (!serverType.isEmptyConfiguration()) {
			// Server version is requested with true here, whereas the other builders fall back to
			// an empty string.
			input.addLine("server-version", parameters.getParameterValue("web-server-version", true));
			input.addLine("configuration-file", parameters.getParameterValueWithDefault("web-configuration-file", ""));
			if (WebServerTypeCode.ORACLE_AS.equals(serverType)) {
				input.addLine("apache-conf-file", parameters.getParameterValue("web-apache-configuration-file", true));
			}
			if (WebServerTypeCode.IIS.equals(serverType)) {
				input.addLine("iis-id", parameters.getParameterValue("web-iis-instance-number", true));
			}
	
			input.addLine("app-type", parameters.getParameterValue("web-application-used", true));
			input.addLine("app-version", parameters.getParameterValueWithDefault("web-application-used-version", ""));

			directoriesComplexParameterToScriptInput(
					(ComplexParameter) parameters.getParameter("web-instrumentation-directories", false), "install-directories", input);

			input.addLine("restart-server", parameters.getParameterValueAsBoolean("web-allow-restart", true) ? 1 : 0);
		}
		
		input.addLine("server-side", parameters.getParameterValueAsBoolean("install-filters", true) ? 1 : 0);
		
		input.addLine("client-side", parameters.getParameterValueAsBoolean("install-instrumentation", true) ? 1 : 0);
		
		input.addLine("dynamic-inst",
				(parameters.getParameterValueAsBoolean("install-instrumentation", true) && 
					parameters.getParameterValueAsBoolean("install-dynamic-instrumentation", true))
						? 1 : 0);

		input.addLine("manual-inst", parameters.getParameterValueAsBoolean("web-manual-instrumentation", true) ? 1 : 0);

		// prev-server-side is set only from the filters flag found in the constructor.
		input.addLine("prev-server-side", m_isServerSideInstalled ? 1 : 0);

		input.addLine("prev-client-side", (m_isStaticInstalled || m_isDynamicInstalled) ? 1 : 0);

		// As in getStdin, the previous manual flag and document root come from the registry only
		// when static instrumentation existed. Otherwise 0 and empty are sent.
		if (m_isStaticInstalled) {
			input.addLine("prev-manual-inst", 
					RegistryWrapper.getValueBoolean(prefix + "/client-side/static-inst/manual-inst", webSetupProcess) ? 1 : 0);
			input.addLine("prev-doc-root", RegistryWrapper.getValue(prefix + "/client-side/web-server-root", webSetupProcess));
		}
		else {
			input.addLine("prev-manual-inst", 0);
			input.addLine("prev-doc-root", "");
		}
		// previous dynamic instrumentation
		input.addLine("prev-dynamic-inst", m_isDynamicInstalled ? 1 : 0);

		// Always sent as 0 from this installer.
		input.addLine("is-action-upgrade", 0);

		input.addLine("doc-root", webSetupProcess.getWebServerRoot());
		
		input.addLine("site-name ", parameters.getParameterValueWithDefault("web-site-name", ""));
		
		input.addLine("os-type", m_server.getOsType().toString());
		input.addLine("os-flavor", m_server.getOsFlavor().toString());
		input.addLine("os-version", m_server.getOsVersion().toString());
		input.addLine("os-model", m_server.getOsHardwareModel());

		input.addLine("os-bits", m_server.getBits());
		
		input.addLine("web-server-bits", parameters.getParameterValueWithDefault("web-server-bits", ""));
		
		// The previous bitness is read only in edit mode and only for APACHE or IPLANET, from the
		// general registry path. In every other case the line is absent.
		if ((webSetupProcess.getMode() instanceof SetupModeEdit) && (
				WebServerTypeCode.APACHE.equals(serverType) || WebServerTypeCode.IPLANET.equals(serverType))) {
			input.addLine("prev-web-server-bits", RegistryWrapper.getValue(prefix + "/general/web-server-bits", webSetupProcess));
		}
		
		input.addLine("instance-id", webSetupProcess.getAllocatedInstanceId(true));
		
		input.addLine("modify-inst", parameters.getParameterValueAsBoolean("web-modify-instrumentation", true) ? 1 : 0);
		
		// Cluster lines come from the shared helper, so the first-instance check also runs here.
		addClusterInput(input, parameters);

		addV9Upgrade(input);

		ScriptInstallation ss = new ScriptInstallation(webSetupProcess, 
				"ww-web-action-items", input, m_server);
		ss.setOldStdoutFormat(true, true);
		// The component lookup runs before invoke. It throws when the instance has no filters or
		// instrumentation installation, so the script never runs in that case.
		ss.setComponentInstallation(getComponentInstallation(webSetupProcess));
		ss.invoke();
	}
	
	/**
	 * The registry path is the instance path with "general/v9-upgrade" appended directly. The
	 * value is read for the proxy id and falls back to "false" when missing. It is sent as that
	 * text, not as 1 or 0, so a missing key yields the line "false".
	 */
	private void addV9Upgrade(ScriptInput input) throws PssInternalException {
		WebRegistry web = new WebRegistry(getParameters());
		String path = web.getPathInstance(true) + "general/v9-upgrade";
		String v9Upgrade = QuickRegistry.getValueWithDefault(path, getSetupProcess().getProxy().getId(), "false");
		input.addLine("v9-upgrade", v9Upgrade); 
	}

	private void callPreUninstallScript() throws PssInternalException {
		SetupProcessAppTierWeb webSetupProcess = (SetupProcessAppTierWeb) getSetupProcess();
		SetupParameters parameters = getParameters();

		// The raw "web-type" string is used, with no empty-configuration check. The configuration
		// and application lines are therefore sent for every server type.
		String serverType = parameters.getParameterValue("web-type", true);

		ScriptInput input = new ScriptInput();
		input.setAutoInput(false);
		
		input.addLine("i3root", webSetupProcess.getCollectorDbServer().getInstallationFolder());
		
		input.addLine("real-name", parameters.getParameterValueWithDefault("web-real-name", ""));
		
		input.addLine("server-type", serverType);

		input.addLine("server-version", parameters.getParameterValueWithDefault("web-server-version", ""));
		input.addLine("configuration-file", parameters.getParameterValueWithDefault("web-configuration-file", ""));

		if (WebServerTypeCode.ORACLE_AS.equals(serverType)) {
			input.addLine("apache-conf-file", parameters.getParameterValue("web-apache-configuration-file", true));
		}
		if (WebServerTypeCode.IIS.equals(serverType)) {
			input.addLine("iis-id", parameters.getParameterValue("web-iis-instance-number", true));
		}
		
		input.addLine("app-type", parameters.getParameterValueWithDefault("web-application-used", ""));
		input.addLine("app-version", parameters.getParameterValueWithDefault("web-application-used-version", ""));
		
		input.addLine("server-side", parameters.getParameterValueAsBoolean("install-filters", true) ? 1 : 0);
		
		input.addLine("client-side", parameters.getParameterValueAsBoolean("install-instrumentation", true) ? 1 : 0);
		
		input.addLine("dynamic-inst",
				(parameters.getParameterValueAsBoolean("install-instrumentation", true) && 
					parameters.getParameterValueAsBoolean("install-dynamic-instrumentation", true))
						? 1 : 0);

		input.addLine("manual-inst", parameters.getParameterValueAsBoolean("web-manual-instrumentation", true) ? 1 : 0);
		
		input.addLine("os-type", m_server.getOsType().toString());
		input.addLine("os-flavor", m_server.getOsFlavor().toString());
		input.addLine("os-version", m_server.getOsVersion().toString());
		input.addLine("os-model", m_server.getOsHardwareModel());

		input.addLine("os-bits", m_server.getBits());

		addV9Upgrade(input);

		ScriptInstallation ss = new ScriptInstallation(webSetupProcess, 
				"ww-web-pre-uninstall", input, m_server);
		ss.setExpectedTimeSeconds(0);
		ss.setOldStdoutFormat(true, false);
		ss.invoke();
	}
	
	/**
	 * Mirrors the instrumentation-install input, but the directories read from the registry go
	 * under "installed-directories". This method also runs regardless of server configuration.
	 */
	private void callWwinsUninstallScript() throws PssInternalException {
		SetupProcessAppTierWeb webSetupProcess = (SetupProcessAppTierWeb) getSetupProcess();
		SetupParameters parameters = getParameters();

		String serverType = parameters.getParameterValue("web-type", true);

		ScriptInput input = new ScriptInput();
		input.setAutoInput(false);

		input.addLine("instance-name", parameters.getParameterValue("instance-name", true));
		
		input.addLine("real-name", parameters.getParameterValueWithDefault("web-real-name", ""));
		
		input.addLine("server-type", serverType);

		input.addLine("app-type", parameters.getParameterValueWithDefault("web-application-used", ""));
		input.addLine("app-version", parameters.getParameterValueWithDefault("web-application-used-version", ""));
		input.addLine("root-directory", webSetupProcess.getWebServerRoot());
		
		input.addLine("manual-inst", parameters.getParameterValueAsBoolean("web-manual-instrumentation", true) ? 1 : 0);
		input.addLine("modify-inst", parameters.getParameterValueAsBoolean("web-modify-instrumentation", true) ? 1 : 0);
		
		input.addLine("dynamic-inst",
				(parameters.getParameterValueAsBoolean("install-instrumentation", true) && 
					parameters.getParameterValueAsBoolean("install-dynamic-instrumentation", true))
						? 1 : 0);
		input.addLine("client-side", parameters.getParameterValueAsBoolean("install-instrumentation", true) ? 1 : 0);

		input.addLine("prev-dynamic-inst", m_isDynamicInstalled ? 1 : 0);
		input.addLine("prev-client-side", (m_isStaticInstalled || m_isDynamicInstalled) ? 1 : 0);
		// With previous static instrumentation, the installed directory list, document root and
		// manual flag come from the registry. Otherwise empty placeholders keep the keys present.
		if (m_isStaticInstalled) {
			String prefix = new WebRegistry(getParameters()).getPathGeneral(true);

			RegistryParameterComplex rc = new RegistryParameterComplex(
					"web-instrumentation-directories", prefix + "/client-side/static-inst/directories");
			ComplexParameter cp = new ComplexParameter(
					"web-instrumentation-directories", rc.getFromRegistry(webSetupProcess.getProxy()));

			directoriesComplexParameterToScriptInput(cp, "installed-directories", input);
			
			input.addLine("prev-doc-root", RegistryWrapper.getValue(prefix + "/client-side/web-server-root", webSetupProcess));
			input.addLine("prev-manual-inst", RegistryWrapper.getValueBoolean(prefix + "/client-side/static-inst/manual-inst", webSetupProcess) ? 1 : 0);
		}
		else {
			input.addLine("installed-directories", "");
			input.addLine("prev-doc-root", "");
			input.addLine("prev-manual-inst", 0);
		}

		ScriptInstallation ss = new ScriptInstallation(webSetupProcess, 
				"ww-wwins-uninstall", input, m_server);
		ss.setExpectedTimeSeconds(0);
		ss.setOldStdoutFormat(true, false);
		ss.invoke();
	}
	
	/**
	 * Parameters are read through the setup process here, whereas the other builders call
	 * getParameters.
	 */
	private void callUninstallScript() throws PssInternalException {
		SetupProcessAppTierWeb webSetupProcess = (SetupProcessAppTierWeb) getSetupProcess();
		SetupParameters parameters = webSetupProcess.getParameters();

		String serverType = parameters.getParameterValue("web-type", true);

		ScriptInput input = new ScriptInput();
		input.setAutoInput(false);

		// The instance name is copied with addLineDirect instead of being fetched and added as a
		// value.
		input.addLineDirect("instance-name", parameters);
		
		input.addLine("i3root", webSetupProcess.getCollectorDbServer().getInstallationFolder());

		input.addLine("real-name", parameters.getParameterValueWithDefault("web-real-name", ""));
		
		input.addLine("server-type", serverType);

		input.addLine("server-version", parameters.getParameterValueWithDefault("web-server-version", ""));
		input.addLine("configuration-file", parameters.getParameterValueWithDefault("web-configuration-file", ""));

		if (WebServerTypeCode.ORACLE_AS.equals(serverType)) {
			input.addLine("apache-conf-file", parameters.getParameterValue("web-apache-configuration-file", true));
		}
		if (WebServerTypeCode.IIS.equals(serverType)) {
			input.addLine("iis-id", parameters.getParameterValue("web-iis-instance-number", true));
		}
		
		input.addLine("app-type", parameters.getParameterValueWithDefault("web-application-used", ""));
		input.addLine("app-version", parameters.getParameterValueWithDefault("web-application-used-version", ""));
		
		// Unlike the pre-uninstall input, this one sends doc-root and the instance id.
		input.addLine("doc-root", webSetupProcess.getWebServerRoot());
		
		input.addLine("server-side", parameters.getParameterValueAsBoolean("install-filters", true) ? 1 : 0);
		
		input.addLine("client-side", parameters.getParameterValueAsBoolean("install-instrumentation", true) ? 1 : 0);
		
		input.addLine("dynamic-inst",
				(parameters.getParameterValueAsBoolean("install-instrumentation", true) && 
					parameters.getParameterValueAsBoolean("install-dynamic-instrumentation", true))
						? 1 : 0);

		input.addLine("manual-inst", parameters.getParameterValueAsBoolean("web-manual-instrumentation", true) ? 1 : 0);
		
		input.addLine("os-type", m_server.getOsType().toString());
		input.addLine("os-flavor", m_server.getOsFlavor().toString());
		input.addLine("os-version", m_server.getOsVersion().toString());
		input.addLine("os-model", m_server.getOsHardwareModel());

		input.addLine("os-bits", m_server.getBits());
		
		input.addLine("instance-id", webSetupProcess.getAllocatedInstanceId(true));
		
		addV9Upgrade(input);

		ScriptInstallation ss = new ScriptInstallation(webSetupProcess, 
				"ww-uninstall-web", input, m_server);
		ss.setExpectedTimeSeconds(0);
		ss.setOldStdoutFormat(true, false);
		ss.invoke();
	}
	
	/**
	 * Like the uninstall input but without an Apache configuration line for ORACLE_AS and without
	 * the instance id; it adds modify-inst.
	 */
	private void callPostUninstallScript() throws PssInternalException {
		SetupProcessAppTierWeb webSetupProcess = (SetupProcessAppTierWeb) getSetupProcess();
		SetupParameters parameters = getParameters();

		String serverType = parameters.getParameterValue("web-type", true);

		ScriptInput input = new ScriptInput();
		input.setAutoInput(false);

		input.addLineDirect("instance-name", parameters);

		input.addLine("i3root", webSetupProcess.getCollectorDbServer().getInstallationFolder());
		

		input.addLine("real-name", parameters.getParameterValueWithDefault("web-real-name", ""));
		
		input.addLine("server-type", serverType);

		input.addLine("server-version", parameters.getParameterValueWithDefault("web-server-version", ""));
		input.addLine("configuration-file", parameters.getParameterValueWithDefault("web-configuration-file", ""));

		if (WebServerTypeCode.IIS.equals(serverType)) {
			input.addLine("iis-id", parameters.getParameterValue("web-iis-instance-number", true));
		}
		
		input.addLine("app-type", parameters.getParameterValueWithDefault("web-application-used", ""));
		input.addLine("app-version", parameters.getParameterValueWithDefault("web-application-used-version", ""));

		input.addLine("doc-root", webSetupProcess.getWebServerRoot());
		
		input.addLine("server-side", parameters.getParameterValueAsBoolean("install-filters", true) ? 1 : 0);
		
		input.addLine("client-side", parameters.getParameterValueAsBoolean("install-instrumentation", true) ? 1 : 0);
		
		input.addLine("dynamic-inst",
				(parameters.getParameterValueAsBoolean("install-instrumentation", true) && 
					parameters.getParameterValueAsBoolean("install-dynamic-instrumentation", true))
						? 1 : 0);

		input.addLine("manual-inst", parameters.getParameterValueAsBoolean("web-manual-instrumentation", true) ? 1 : 0);
		
		input.addLine("os-type", m_server.getOsType().toString());
		input.addLine("os-flavor", m_server.getOsFlavor().toString());
		input.addLine("os-version", m_server.getOsVersion().toString());
		input.addLine("os-model", m_server.getOsHardwareModel());

		input.addLine("os-bits", m_server.getBits());
		
		input.addLine("modify-inst", parameters.getParameterValueAsBoolean("web-modify-instrumentation", true) ? 1 : 0);
		
		addV9Upgrade(input);

		ScriptInstallation ss = new ScriptInstallation(webSetupProcess, 
				"ww-web-post-uninstall", input, m_server);
		ss.setExpectedTimeSeconds(0);
		ss.setOldStdoutFormat(true, false);
		ss.invoke();
	}
	
	/**
	 * Builds the last uninstall input. It is tied to a component installation and is the only
	 * uninstall input that adds cluster lines.
	 */
	private void callUninstallActionItemsScript() throws PssInternalException {
		SetupProcessAppTierWeb webSetupProcess = (SetupProcessAppTierWeb) getSetupProcess();
		SetupParameters parameters = getParameters();

		String serverType = parameters.getParameterValue("web-type", true);

		ScriptInput input = new ScriptInput();
		input.setAutoInput(false);

		input.addLineDirect("instance-name", parameters);

		input.addLine("i3root", webSetupProcess.getCollectorDbServer().getInstallationFolder());
		

		input.addLine("real-name", parameters.getParameterValueWithDefault("web-real-name", ""));
		
		input.addLine("server-type", serverType);

		input.addLine("server-version", parameters.getParameterValueWithDefault("web-server-version", ""));
		input.addLine("configuration-file", parameters.getParameterValueWithDefault("web-configuration-file", ""));

		if (WebServerTypeCode.ORACLE_AS.equals(serverType)) {
			input.addLine("apache-conf-file", parameters.getParameterValue("web-apache-configuration-file", true));
		}
		if (WebServerTypeCode.IIS.equals(serverType)) {
			input.addLine("iis-id", parameters.getParameterValue("web-iis-instance-number", true));
		}
		
		input.addLine("app-type", parameters.getParameterValueWithDefault("web-application-used", ""));
		input.addLine("app-version", parameters.getParameterValueWithDefault("web-application-used-version", ""));

		input.addLine("doc-root", webSetupProcess.getWebServerRoot());
		
		input.addLine("server-side", parameters.getParameterValueAsBoolean("install-filters", true) ? 1 : 0);
		
		input.addLine("client-side", parameters.getParameterValueAsBoolean("install-instrumentation", true) ? 1 : 0);
		
		input.addLine("dynamic-inst",
				(parameters.getParameterValueAsBoolean("install-instrumentation", true) && 
					parameters.getParameterValueAsBoolean("install-dynamic-instrumentation", true))
						? 1 : 0);

		input.addLine("manual-inst", parameters.getParameterValueAsBoolean("web-manual-instrumentation", true) ? 1 : 0);
		
		input.addLine("os-type", m_server.getOsType().toString());
		input.addLine("os-flavor", m_server.getOsFlavor().toString());
		input.addLine("os-version", m_server.getOsVersion().toString());
		input.addLine("os-model", m_server.getOsHardwareModel());

		input.addLine("os-bits", m_server.getBits());
		
		input.addLine("modify-inst", parameters.getParameterValueAsBoolean("web-modify-instrumentation", true) ? 1 : 0);
		
		input.addLine("instance-id", webSetupProcess.getAllocatedInstanceId(true));
		
		addV9Upgrade(input);
		
		// The cluster uninstall lines are added after v9-upgrade, through a new cluster setup
		// object built on this setup process.
		new SetupProcessAppTierWithCluster(getSetupProcess()).addUninstallScriptInput(input);

		ScriptInstallation ss = new ScriptInstallation(webSetupProcess, 
				"ww-web-uninstall-action-items", input, m_server);
		ss.setOldStdoutFormat(true, true);
		// The same lookup as install is used, so an instance with none of the three component
		// types makes this step throw before the script runs.
		ss.setComponentInstallation(getComponentInstallation(webSetupProcess));
		ss.invoke();
	}
	
	/**
	 * Resets the three flags, loads m_server and the instance, and sets each flag when the
	 * instance has at least one installation of that component type.
	 */
	private void calculatePreviousValues() throws PssInternalException {
		SetupProcessAppTierWeb webSetupProcess = (SetupProcessAppTierWeb) getSetupProcess();
		
		m_isDynamicInstalled = false;
		
		m_isStaticInstalled = false;
		
		m_isServerSideInstalled = false;
		
		// Removed records are included in every mode except install. Edit and uninstall can thus
		// find a server or instance already marked removed, while a fresh install ignores them.
		boolean includeRemoved = true;
		if (webSetupProcess.getMode() instanceof SetupModeInstall) {
			includeRemoved = false;
		}
		
		String serverName = webSetupProcess.getParameters().getParameterValue("collector-server-machine-name", true);
		// The server is looked up under the proxy by the name in "collector-server-machine-name";
		// true is passed as the last argument.
		m_server = DbServer.loadByProxyAndName(webSetupProcess.getProxy(), serverName, includeRemoved, true);
		
		String instanceName = webSetupProcess.getParameters().getParameterValue("instance-name", true);
		DbInstance i = DbInstance.loadByServerTechnologyAndName(
				m_server, RegisteredProductWeb.TECHNOLOGY_WEB, instanceName, includeRemoved, false);
		// When no matching instance is found, all three flags stay false, so every prev-* line
		// reports nothing previously installed.
		if (i != null) {
			DbInstanceInstallations installations = i.getInstanceInstallations(true);

			// Each check counts installations of one component type, and any count above zero sets
			// the matching flag. The three checks are independent, so all three flags can be true
			// at once.
			if (installations.filterByComponentType(
					RegisteredProductWeb.TYPE_DYNAMIC_INSTRUMENTATION).size() > 0
					) {
				m_isDynamicInstalled = true;
			}

			if (installations.filterByComponentType(
					RegisteredProductWeb.TYPE_INSTRUMENTATION).size() > 0
					) {
				m_isStaticInstalled = true;
			}

			if (installations.filterByComponentType(
					RegisteredProductWeb.TYPE_FILTERS).size() > 0
					) {
				m_isServerSideInstalled = true;
			}
		}
	}
	
	/**
	 * Target server, loaded once in the constructor. It supplies the server name, OS lines and
	 * bitness for every script, and it is passed to each ScriptInstallation.
	 */
	private DbServer m_server;
	/**
	 * True when the instance had at least one dynamic instrumentation installation at construction
	 * time.
	 */
	private boolean m_isDynamicInstalled;
	/**
	 * True when static instrumentation was installed. Only this flag triggers the registry reads
	 * of the earlier directories, document root and manual flag.
	 */
	private boolean m_isStaticInstalled;
	/**
	 * True when the instance had a filters installation. It feeds the prev-server-side line in
	 * getStdin and in the action-items input.
	 */
	private boolean m_isServerSideInstalled;
}
