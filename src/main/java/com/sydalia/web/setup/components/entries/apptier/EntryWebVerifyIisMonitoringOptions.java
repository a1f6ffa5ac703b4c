/*
 * For IIS only, builds a ScriptInput from the process and parameters and runs
 * ww-verify-monitoring-options against the collector database server. isMandatory adds the IIS
 * test to the base rule. execute tests the type again, so it does nothing for other types.
 * isScopeExist adds the server-version, application and application-version scopes only as far as
 * the server type's configuration enables them. It returns false early when an earlier level is
 * still unset. Boolean options are passed to the script as 1 or 0.
 */
package com.sydalia.web.setup.components.entries.apptier;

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

/**
 * Called only for IIS. calls ww-verify-monitoring-options
 */
public class EntryWebVerifyIisMonitoringOptions extends
		CollectionEntryVerifierNoResponse {

	/**
	 * Ctor
	 * 
	 * @param p_process
	 * @throws PssInternalException
	 */
	public EntryWebVerifyIisMonitoringOptions(SetupProcess p_process)
			throws PssInternalException {
		super(p_process);

		// These scopes cover every parameter that execute reads without a default.
		addScope("detected-proxy-id");
		addScope("collector-server-machine-name");
		addScope("instance-name");
		addScope("web-type");
		addScope("web-real-name");
		addScope("web-allow-restart");
		addScope("web-iis-instance-number");
		addScope("install-dynamic-instrumentation");
		addScope("install-static-instrumentation");
		addScope("install-filters");
		addScope("install-instrumentation");
	}

	@Override
	protected void execute() throws PssInternalException {
		SetupProcessAppTierWeb process = ((SetupProcessAppTierWeb) getSetupProcess());
		SetupParameters params = getParameters();

		String machineName = params.getParameterValue(
				"collector-server-machine-name", true);
		String webType = params.getParameterValue("web-type", true);
		// call script only for IIS
		if (WebServerTypeCode.IIS.equals(webType)) {

			ScriptInput scriptInput = new ScriptInput();
			scriptInput.setAutoInput(false);
			SetupProcessAppTierWeb pro = (SetupProcessAppTierWeb) getSetupProcess();
			scriptInput.addLine("i3root", pro.getCollectorDbServer()
					.getInstallationFolder());
			scriptInput.addLine("server-name",machineName );
			scriptInput.addLine("instance-name", params.getParameterValue(
					"instance-name", true));
			scriptInput.addLine("real-name", params.getParameterValue(
					"web-real-name", true));
			// Optional values default to an empty string, because their scopes exist only when the
			// server type enables them.
			scriptInput.addLine("server-version", params
					.getParameterValueWithDefault("web-server-version", ""));
			scriptInput.addLine("server-type", webType);
			scriptInput.addLine("iis-id", params.getParameterValue(
					"web-iis-instance-number", true));
			scriptInput.addLine("app-type", params.getParameterValueWithDefault(
					"web-application-used", ""));
			scriptInput.addLine("app-version", params
					.getParameterValueWithDefault(
							"web-application-used-version", ""));
			scriptInput.addLine("server-side", params.getParameterValueAsBoolean(
					"install-filters", true).booleanValue() ? 1 : 0);
			scriptInput.addLine("client-side", params.getParameterValueAsBoolean(
					"install-instrumentation", true).booleanValue() ? 1 : 0);
			// && binds tighter than ?:, so this is 1 only when both install-instrumentation and
			// install-dynamic-instrumentation are true. For example, true and false gives 0.
			scriptInput.addLine("dynamic-inst", (params.getParameterValueAsBoolean(
					"install-instrumentation", true).booleanValue()) && 
					params.getParameterValueAsBoolean(
							"install-dynamic-instrumentation", true).booleanValue() ? 1 : 0);
			scriptInput.addLine("restart-server", params.getParameterValueAsBoolean(
					"web-allow-restart", true).booleanValue() ? 1 : 0);
			scriptInput.addLine("web-server-bits", params
					.getParameterValueWithDefault("web-server-bits", ""));

			// The script runs against the same collector database server whose installation folder
			// was passed as i3root.
			ScriptCollection script = new ScriptCollection(getSetupProcess(),
					"ww-verify-monitoring-options", scriptInput,
					process.getCollectorDbServer());
			script.setIncludeIgnore(true);
			script.setOldStdoutFormat(true, false);
			script.invoke();
		}
	}

	@Override
	public boolean isMandatory() throws PssInternalException {
		// Mandatory only when the base rule holds and web-type equals the IIS code.
		return super.isMandatory()
				&& WebServerTypeCode.IIS.equals(getParameters()
						.getParameterValue("web-type", true));
	}

	@Override
	protected boolean isScopeExist(boolean p_continueGetParameters)
			throws PssInternalException {

		// clear scopes
		removeScope("web-application-used");
		removeScope("web-application-used-version");
		removeScope("web-server-version");
		removeScope("web-application-used");
		removeScope("web-application-used-version");
		removeScope("web-application-used-version");

		SetupParameters params = getParameters();
		// A null web-type means the entry's scope is not yet satisfied, so no type-dependent scope
		// is added.
		String webType = params.getParameterValue("web-type", false);
		if (webType == null) {
			return false;
		}

		WebServerType serverType = CollectorInstallConfiguration.getInstance()
				.getWebServerType(params);
		if (serverType.isVersionListEnabled()) {
			addScope("web-server-version");
			// The version is needed before getWebServerVersion can resolve the applications list,
			// so the method stops here until it is set.
			if (params.getParameterValue("web-server-version", false) == null) {
				return false;
			}

			if (serverType.getWebServerVersion(params)
					.isApplicationsListEnabled()) {
				addScope("web-application-used");
				String applicationType = params.getParameterValue(
						"web-application-used", false);
				// An empty application value is treated like a missing one.
				if (applicationType == null || applicationType.equals("")) {
					return false;
				}

				if (serverType.getWebServerVersion(params)
						.getApplication(params).isVersionListEnabled()) {
					addScope("web-application-used-version");
				}
			}
		}

		// The base check then runs over the fixed scopes and those just added.
		return super.isScopeExist(p_continueGetParameters);
	}
}
