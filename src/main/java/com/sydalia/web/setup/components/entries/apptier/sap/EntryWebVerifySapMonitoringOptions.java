/*
 * For the SAP ABAP web type, runs the ww-verify-monitoring-options script on the collector
 * database server. The script receives the installation root, the server type, 0/1 flags for
 * filters, instrumentation and dynamic instrumentation, and the web-server-bits value. Unlike the
 * instrumentation verifier, it runs whatever the instrumentation flags are, and it is mandatory
 * only for the SAP ABAP type.
 */
package com.sydalia.web.setup.components.entries.apptier.sap;

import com.sydalia.infra.db.DbServer;
import com.sydalia.infra.setup.core.collection.entries.predefined.CollectionEntryVerifierNoResponse;
import com.sydalia.infra.setup.core.parameter.SetupParameters;
import com.sydalia.infra.setup.core.process.SetupProcess;
import com.sydalia.infra.setup.core.scripts.ScriptCollection;
import com.sydalia.infra.setup.core.scripts.ScriptInput;
import com.sydalia.shared.exception.PssInternalException;
import com.sydalia.web.setup.components.processes.SetupProcessAppTierWeb;
import com.sydalia.web.setup.components.types.WebServerTypeCode;

public class EntryWebVerifySapMonitoringOptions extends CollectionEntryVerifierNoResponse {

	public EntryWebVerifySapMonitoringOptions(SetupProcess setupProcess) throws PssInternalException {
		super(setupProcess);
		addScope("detected-proxy-id");
		addScope("collector-server-machine-name");
		addScope("instance-name");
		addScope("web-type");
		addScope("install-dynamic-instrumentation");
		addScope("install-static-instrumentation");
		addScope("install-filters");
		addScope("install-instrumentation");
	}

	@Override
	protected void execute() throws PssInternalException {
		SetupProcessAppTierWeb process = (SetupProcessAppTierWeb)getSetupProcess();
		DbServer focalDbServer = process.getCollectorDbServer();

		SetupParameters parameters = getParameters();

		String type = parameters.getParameterValue("web-type", true);
		if (WebServerTypeCode.SAP_WAS_ABAP.equals(type)) {

			ScriptInput scriptInput = new ScriptInput();
			scriptInput.setAutoInput(false);

			scriptInput.addLine("i3root", focalDbServer.getInstallationFolder());
			// server-type carries the web-type value itself, which in this branch always equals
			// the SAP ABAP code.
			scriptInput.addLine("server-type", type);
			scriptInput.addLine("server-side", parameters.getParameterValueAsBoolean("install-filters", true) ? 1 : 0);
			scriptInput.addLine("client-side", parameters.getParameterValueAsBoolean("install-instrumentation", true) ? 1 : 0);
			// The expression groups as (a && b) ? 1 : 0. For example, install-instrumentation
			// false with install-dynamic-instrumentation true gives client-side 0 and dynamic-inst
			// 0.
			scriptInput.addLine("dynamic-inst",
					parameters.getParameterValueAsBoolean("install-instrumentation", true) &&
							parameters.getParameterValueAsBoolean("install-dynamic-instrumentation", true) ? 1 : 0);
			// web-server-bits falls back to an empty string when it is unset, so this line is
			// always added.
			scriptInput.addLine("web-server-bits", parameters.getParameterValueWithDefault("web-server-bits", ""));

			ScriptCollection script = new ScriptCollection(getSetupProcess(), "ww-verify-monitoring-options", scriptInput, focalDbServer);
			script.setIncludeIgnore(true);
			script.setOldStdoutFormat(true, false);
			script.invoke();
		}
	}

	@Override
	public boolean isMandatory() throws PssInternalException {
		return super.isMandatory() && WebServerTypeCode.SAP_WAS_ABAP.equals(getParameters().getParameterValue("web-type", true));
	}
}
