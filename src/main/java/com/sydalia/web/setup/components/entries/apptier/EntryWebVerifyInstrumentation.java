/*
 * Decides whether a static-instrumentation verification step applies to a web app-tier setup and,
 * when it does, runs the "ww-verify-instrumentation" script on the collector database server.
 * isScopeExist builds the list of parameters the entry depends on. It adds the server-version and
 * application-version keys only when the chosen web server type and version say those lists are
 * enabled. execute and isMandatory share four skip conditions: empty configuration,
 * instrumentation off, static instrumentation off, and manual instrumentation on. So the entry is
 * mandatory only when execute would actually run the script, which it does after packing collector
 * location, instance details, directory lists and flags into a ScriptInput.
 */
package com.sydalia.web.setup.components.entries.apptier;

import com.sydalia.infra.db.DbInstance;
import com.sydalia.infra.db.DbServer;
import com.sydalia.infra.parameters.complex.ComplexParameter;
import com.sydalia.infra.setup.core.collection.entries.predefined.CollectionEntryVerifierNoResponse;
import com.sydalia.infra.setup.core.parameter.SetupParameters;
import com.sydalia.infra.setup.core.process.SetupProcess;
import com.sydalia.infra.setup.core.registry.RegistryParameterComplex;
import com.sydalia.infra.setup.core.scripts.ScriptCollection;
import com.sydalia.infra.setup.core.scripts.ScriptInput;
import com.sydalia.shared.exception.PssInternalException;
import com.sydalia.web.setup.components.RegisteredProductWeb;
import com.sydalia.web.setup.components.configuration.CollectorInstallConfiguration;
import com.sydalia.web.setup.components.configuration.WebServerType;
import com.sydalia.web.setup.components.configuration.WebServerVersion;
import com.sydalia.web.setup.components.installers.InstallerWebGeneral;
import com.sydalia.web.setup.components.installers.WebRegistry;
import com.sydalia.web.setup.components.processes.SetupProcessAppTierWeb;
import com.sydalia.web.setup.components.types.WebServerTypeCode;

public class EntryWebVerifyInstrumentation extends CollectionEntryVerifierNoResponse {

	/**
	 * Registers the parameter keys this entry always depends on. The version keys are managed on
	 * each call in isScopeExist, because whether they apply depends on the selected web server
	 * type.
	 */
	public EntryWebVerifyInstrumentation(SetupProcess setupProcess) throws PssInternalException {
		super(setupProcess);

		addScope("detected-proxy-id");
		addScope("collector-server-machine-name");
		addScope("instance-name");
		addScope("web-type");
		addScope("web-application-used");
		addScope("web-allow-restart");
		addScope("install-dynamic-instrumentation");
		addScope("install-static-instrumentation");
		addScope("install-filters");
		addScope("install-instrumentation");
		addScope("web-instrumentation-directories");
		addScope("web-manual-instrumentation");
	}

	/**
	 * Builds the scope in stages so that each configuration lookup happens only after the base
	 * check passes for the keys added so far. It returns false as soon as a stage fails.
	 */
	@Override
	protected boolean isScopeExist(boolean isInputMode) throws PssInternalException {	
		// Both conditional keys are removed first. Otherwise a key added on an earlier call, for a
		// type or version that enabled version lists, would stay after the user picks one that
		// does not.
		removeScope("web-application-used-version");
		removeScope("web-server-version");

		// Checking the fixed keys first means getWebServerType only reads parameters once the base
		// check has passed for them.
		if (!super.isScopeExist(isInputMode)) {
			return false;
		}

		WebServerType webServerType = CollectorInstallConfiguration.getInstance().getWebServerType(getParameters());
		if (webServerType.isVersionListEnabled()) {
			addScope("web-server-version");
			// The base check is repeated after adding web-server-version, so getWebServerVersion
			// below only runs once that key passes too.
			if (!super.isScopeExist(isInputMode)) {
				return false;
			}
			WebServerVersion webServerVersion = webServerType.getWebServerVersion(getParameters());
			// The && short-circuits, so getApplication is only called when the version has an
			// applications list. The application-version key is added only when that application
			// also has a version list.
			if (webServerVersion.isApplicationsListEnabled() && webServerVersion.getApplication(getParameters()).isVersionListEnabled()) {
				addScope("web-application-used-version");
			}
		}

		// This final check covers every key added, including web-application-used-version when it
		// was added just above.
		return super.isScopeExist(isInputMode);
	}

	@Override
	protected void execute() throws PssInternalException {
		SetupProcessAppTierWeb setupProcess = (SetupProcessAppTierWeb) getSetupProcess();
		SetupParameters setupParameters = getParameters();

		String instanceName = setupParameters.getParameterValue("instance-name", true);

		WebServerTypeCode webServerTypeCode = WebServerTypeCode.produce(getParameters());

		// Each of these returns ends the step without running any script. For example, with
		// install-instrumentation true, install-static-instrumentation true and
		// web-manual-instrumentation false, control reaches the script input below.
		if (webServerTypeCode.isEmptyConfiguration()) {
			return;
		}

		if (!setupParameters.getParameterValueAsBoolean("install-instrumentation", true)) {
			return;
		}

		if (!setupParameters.getParameterValueAsBoolean("install-static-instrumentation", true)) {
			return;
		}

		if (setupParameters.getParameterValueAsBoolean("web-manual-instrumentation", true)) {
			return;
		}

		ScriptInput scriptInput = new ScriptInput();
		scriptInput.setAutoInput(false);

		// The collector database server supplies both the installation folder and the name passed
		// to the script, and it is also the server the script collection runs against below.
		DbServer collectorDatabaseServer = setupProcess.getCollectorDbServer();
		scriptInput.addLine("i3root", collectorDatabaseServer.getInstallationFolder());
		scriptInput.addLine("server-name", collectorDatabaseServer.getName());

		scriptInput.addLine("instance-name", instanceName);
		// Optional keys fall back to an empty string, so each script input line is still written
		// when the parameter is absent.
		scriptInput.addLine("real-name", setupParameters.getParameterValueWithDefault("web-real-name", ""));
		scriptInput.addLine("server-version", setupParameters.getParameterValueWithDefault("web-server-version", ""));
		scriptInput.addLine("server-type", webServerTypeCode);
		scriptInput.addLine("configuration-file", setupParameters.getParameterValueWithDefault("web-configuration-file", ""));

		String applicationType = setupParameters.getParameterValue("web-application-used", true);
		scriptInput.addLine("app-type", applicationType);
		scriptInput.addLine("app-version", setupParameters.getParameterValueWithDefault("web-application-used-version", ""));

		// web-instrumentation-directories is read as a complex parameter and flattened under the
		// install-directories key by the shared helper.
		ComplexParameter complexParameter = (ComplexParameter) setupParameters.getParameter("web-instrumentation-directories", false);
		InstallerWebGeneral.directoriesComplexParameterToScriptInput(complexParameter, "install-directories", scriptInput);

		// previous-directories is written only when a web instance with this name already exists
		// on the collector server and has at least one installation of the instrumentation
		// component type. Otherwise the script gets no previous list.
		DbInstance dbInstance = DbInstance.loadByServerTechnologyAndName(collectorDatabaseServer, RegisteredProductWeb.TECHNOLOGY_WEB, instanceName, true, false);
		if (dbInstance != null && dbInstance.getInstanceInstallations(true).filterByComponentType(RegisteredProductWeb.TYPE_INSTRUMENTATION).size() > 0) {
			WebRegistry webRegistry = new WebRegistry(getParameters());

			// The earlier directory list is read through the setup process proxy from the
			// instance's registry path with "/client-side/static-inst/directories" appended. It is
			// wrapped as a complex parameter so the same helper can write it.
			RegistryParameterComplex previousRegistryComplexParameter = new RegistryParameterComplex("web-instrumentation-directories", webRegistry.getPathInstance(true) + "/client-side/static-inst/directories");

			ComplexParameter complexParameterPrevious = new ComplexParameter("web-instrumentation-directories", previousRegistryComplexParameter.getFromRegistry(getSetupProcess().getProxy()));

			InstallerWebGeneral.directoriesComplexParameterToScriptInput(complexParameterPrevious, "previous-directories", scriptInput);
		}
		
		// Flags are written as 1 or 0. The guards above return unless install-instrumentation is
		// true and web-manual-instrumentation is false. So on every run that reaches here,
		// client-side is 1, dynamic-inst equals install-dynamic-instrumentation, and manual-inst
		// is 0.
		scriptInput.addLine("server-side", setupParameters.getParameterValueAsBoolean("install-filters", true) ? 1 : 0);
		scriptInput.addLine("client-side", setupParameters.getParameterValueAsBoolean("install-instrumentation", true) ? 1 : 0);
		scriptInput.addLine("dynamic-inst", setupParameters.getParameterValueAsBoolean("install-instrumentation", true) && setupParameters.getParameterValueAsBoolean("install-dynamic-instrumentation", true) ? 1 : 0);
		scriptInput.addLine("restart-server", setupParameters.getParameterValueAsBoolean("web-allow-restart", true) ? 1 : 0);
		scriptInput.addLine("manual-inst", setupParameters.getParameterValueAsBoolean("web-manual-instrumentation", true) ? 1 : 0);

		// The script name selects which script the collection runs, against the collector database
		// server and with the input built above.
		ScriptCollection scriptCollection = new ScriptCollection(getSetupProcess(), "ww-verify-instrumentation", scriptInput, collectorDatabaseServer);
		scriptCollection.setIncludeIgnore(true);
		scriptCollection.setOldStdoutFormat(true, false);
		scriptCollection.invoke();
	}

	/**
	 * Returns true only when the base entry is mandatory and none of the skip conditions hold. For
	 * example, a non-empty configuration with instrumentation and static instrumentation on and
	 * manual instrumentation off gives true.
	 */
	@Override
	public boolean isMandatory() throws PssInternalException {
		if (!super.isMandatory()) {
			return false;
		}

		WebServerTypeCode webServerTypeCode = WebServerTypeCode.produce(getParameters());
		if (webServerTypeCode.isEmptyConfiguration()) {
			return false;
		}

		if (!getParameters().getParameterValueAsBoolean("install-instrumentation", true)) {
			return false;
		}

		if (!getParameters().getParameterValueAsBoolean("install-static-instrumentation", true)) {
			return false;
		}

		if (getParameters().getParameterValueAsBoolean("web-manual-instrumentation", true)) {
			return false;
		}

		return true;
	}
}
