/*
 * Decides whether the monitoring-options verification applies to a web app-tier setup and, when it
 * does, runs the "ww-verify-monitoring-options" script on the collector database server.
 * isScopeExist grows the dependency list step by step from the selected web server type, its
 * version and its application, reading each value directly and stopping when one is missing.
 * execute builds a ScriptInput from collector, instance and flag parameters. isMandatory drops the
 * entry for IIS and for an empty configuration.
 */
package com.sydalia.web.setup.components.entries.apptier;

import com.sydalia.infra.db.DbServer;
import com.sydalia.infra.setup.core.collection.entries.predefined.CollectionEntryVerifierNoResponse;
import com.sydalia.infra.setup.core.parameter.SetupParameters;
import com.sydalia.infra.setup.core.process.SetupProcess;
import com.sydalia.infra.setup.core.scripts.ScriptCollection;
import com.sydalia.infra.setup.core.scripts.ScriptInput;
import com.sydalia.shared.exception.PssInternalException;
import com.sydalia.web.setup.components.configuration.CollectorInstallConfiguration;
import com.sydalia.web.setup.components.configuration.WebServerType;
import com.sydalia.web.setup.components.processes.SetupProcessAppTierWeb;
import com.sydalia.web.setup.components.types.WebServerTypeCode;

public class EntryWebVerifyMonitoringOptions extends CollectionEntryVerifierNoResponse {

	/**
	 * These are the fixed dependencies. web-configuration-file is always in scope here, and
	 * execute reads it as required.
	 */
	public EntryWebVerifyMonitoringOptions(SetupProcess setupProcess) throws PssInternalException {
		super(setupProcess);

		addScope("detected-proxy-id");
		addScope("collector-server-machine-name");
		addScope("instance-name");
		addScope("web-type");
		addScope("web-configuration-file");
		addScope("install-dynamic-instrumentation");
		addScope("install-static-instrumentation");
		addScope("install-filters");
		addScope("install-instrumentation");
	}

	/**
	 * Each stage reads the parameter value itself and returns false when it is null. So the type,
	 * version and application lookups only happen once their parameter has a value.
	 */
	@Override
	protected boolean isScopeExist(boolean isInputMode) throws PssInternalException {	
		// The three conditional keys are cleared first, so keys added for a previous selection do
		// not stay in scope when the new type or version no longer enables them.
		removeScope("web-application-used-version");
		removeScope("web-application-used");
		removeScope("web-server-version");
				
		SetupParameters setupParameters = getParameters();

		// With web-type unset there is no server type to look up, so the entry reports no scope.
		String webServerTypeName = setupParameters.getParameterValue("web-type", false);
		if (webServerTypeName == null) {
			return false;
		}

		WebServerType webServerType = CollectorInstallConfiguration.getInstance().getWebServerType(setupParameters);

		if (webServerType.isVersionListEnabled()) {
			addScope("web-server-version");

			String webServerVersionName = setupParameters.getParameterValue("web-server-version", false);
			if (webServerVersionName == null) {
				return false;
			}

			if (webServerType.getWebServerVersion(setupParameters).isApplicationsListEnabled()) {
				addScope("web-application-used");

				// A null application name and an empty one both count as unselected, so
				// getApplication below is only reached with a non-empty name.
				String applicationName = setupParameters.getParameterValue("web-application-used", false);
				if (applicationName == null) {
					return false;
				}
				if (applicationName.equals("")) {
					return false;
				}

				// getWebServerVersion is called again here rather than reused. The
				// application-version key joins the scope only when the chosen application has a
				// version list.
				if (webServerType.getWebServerVersion(setupParameters).getApplication(setupParameters).isVersionListEnabled()) {
					addScope("web-application-used-version");
				}
			}
		}

		return super.isScopeExist(isInputMode);
	}

	@Override
	protected void execute() throws PssInternalException {
		SetupProcessAppTierWeb setupProcess = (SetupProcessAppTierWeb) getSetupProcess();
		SetupParameters setupParameters = getParameters();

		// Here web-type is handled as its raw string value, and the same string is written as the
		// server-type line.
		String webServerTypeCode = setupParameters.getParameterValue("web-type", true);

		// No script runs for IIS or SAP_WAS_ABAP. isMandatory excludes only IIS, so for
		// SAP_WAS_ABAP the entry can be mandatory while execute returns without doing anything.
		if (WebServerTypeCode.IIS.equals(webServerTypeCode) || WebServerTypeCode.SAP_WAS_ABAP.equals(webServerTypeCode)) {
			return;
		}

		ScriptInput scriptInput = new ScriptInput();
		scriptInput.setAutoInput(false);

		DbServer collectorDatabaseServer = setupProcess.getCollectorDbServer();
		scriptInput.addLine("i3root", collectorDatabaseServer.getInstallationFolder());
		scriptInput.addLine("server-name", collectorDatabaseServer.getName());

		scriptInput.addLine("instance-name", setupParameters.getParameterValue("instance-name", true));
		// Optional keys default to an empty string so their lines are always written, while
		// instance-name and web-configuration-file are read as required.
		scriptInput.addLine("server-version", setupParameters.getParameterValueWithDefault("web-server-version", ""));
		scriptInput.addLine("server-type", webServerTypeCode);
		scriptInput.addLine("configuration-file", setupParameters.getParameterValue("web-configuration-file", true));
		scriptInput.addLine("app-type", setupParameters.getParameterValueWithDefault("web-application-used", ""));
		scriptInput.addLine("app-version", setupParameters.getParameterValueWithDefault("web-application-used-version", ""));
		// Flags are 1 or 0. dynamic-inst is 1 only when both install-instrumentation and
		// install-dynamic-instrumentation are true, and restart-server is always 0 for this step.
		scriptInput.addLine("server-side", setupParameters.getParameterValueAsBoolean("install-filters", true) ? 1 : 0);
		scriptInput.addLine("client-side", setupParameters.getParameterValueAsBoolean("install-instrumentation", true) ? 1 : 0);
		scriptInput.addLine("dynamic-inst", setupParameters.getParameterValueAsBoolean("install-instrumentation", true) && setupParameters.getParameterValueAsBoolean("install-dynamic-instrumentation", true) ? 1 : 0);
		scriptInput.addLine("restart-server", 0);
		scriptInput.addLine("web-server-bits", setupParameters.getParameterValueWithDefault("web-server-bits", ""));

		// Runs the script against the collector database server with the input built above.
		ScriptCollection scriptCollection = new ScriptCollection(getSetupProcess(), "ww-verify-monitoring-options", scriptInput, collectorDatabaseServer);
		scriptCollection.setIncludeIgnore(true);
		scriptCollection.setOldStdoutFormat(true, false);
		scriptCollection.invoke();
	}

	/**
	 * Returns true only when the base entry is mandatory, the web server type code is not IIS and
	 * the configuration is not empty.
	 */
	@Override
	public boolean isMandatory() throws PssInternalException {
		if (!super.isMandatory()) {
			return false;
		}

		WebServerTypeCode webServerTypeCode = WebServerTypeCode.produce(getParameters());
		if (webServerTypeCode.equals(WebServerTypeCode.IIS)) {
			return false;
		}

		if (webServerTypeCode.isEmptyConfiguration()) {
			return false;
		}

		return true;
	}
}
