/*
 * Runs the ww-verify-instrumentation script on the collector database server when four conditions
 * hold: the web type is SAP ABAP, instrumentation and static instrumentation are requested, and
 * manual instrumentation is off. The script receives the installation root, server and instance
 * names, the instrumentation directories and a set of 0/1 flags. isMandatory applies the same four
 * conditions, so the entry can be required only when execute would run the script.
 */
package com.sydalia.web.setup.components.entries.apptier.sap;

import com.sydalia.infra.db.DbServer;
import com.sydalia.infra.parameters.complex.ComplexParameter;
import com.sydalia.infra.setup.core.collection.entries.predefined.CollectionEntryVerifierNoResponse;
import com.sydalia.infra.setup.core.parameter.SetupParameters;
import com.sydalia.infra.setup.core.process.SetupProcess;
import com.sydalia.infra.setup.core.scripts.ScriptCollection;
import com.sydalia.infra.setup.core.scripts.ScriptInput;
import com.sydalia.shared.exception.PssInternalException;
import com.sydalia.web.setup.components.installers.InstallerWebGeneral;
import com.sydalia.web.setup.components.processes.SetupProcessAppTierWeb;
import com.sydalia.web.setup.components.types.WebServerTypeCode;

public class EntryWebVerifySapInstrumentation extends CollectionEntryVerifierNoResponse {

	public EntryWebVerifySapInstrumentation(SetupProcess setupProcess) throws PssInternalException {
		super(setupProcess);
		addScope("detected-proxy-id");
		addScope("collector-server-machine-name");
		addScope("instance-name");
		addScope("web-real-name");
		addScope("web-type");
		addScope("install-dynamic-instrumentation");
		addScope("install-static-instrumentation");
		addScope("install-filters");
		addScope("install-instrumentation");
		addScope("web-manual-instrumentation");
		addScope("web-instrumentation-directories");
	}

	@Override
	protected void execute() throws PssInternalException {
		SetupProcessAppTierWeb process = (SetupProcessAppTierWeb)getSetupProcess();
		DbServer focalDbServer = process.getCollectorDbServer();

		SetupParameters parameters = getParameters();

		String type = parameters.getParameterValue("web-type", true);
		// All four conditions must hold. For example, install-instrumentation true,
		// install-static-instrumentation true and web-manual-instrumentation false runs the
		// script, while turning manual instrumentation on skips it entirely.
		if (WebServerTypeCode.SAP_WAS_ABAP.equals(type) &&
				parameters.getParameterValueAsBoolean("install-instrumentation", true) &&
				parameters.getParameterValueAsBoolean("install-static-instrumentation", true) &&
				!parameters.getParameterValueAsBoolean("web-manual-instrumentation", true)){

			ScriptInput scriptInput = new ScriptInput();
			scriptInput.setAutoInput(false);

			SetupProcessAppTierWeb setupProcessAppTierWeb=(SetupProcessAppTierWeb) getSetupProcess();
			// This uses the same getter as above, so both i3root and server-name are taken from
			// the collector server.
			DbServer collectorServer = setupProcessAppTierWeb.getCollectorDbServer();

			scriptInput.addLine("i3root", collectorServer.getInstallationFolder());
			scriptInput.addLine("server-name", focalDbServer.getName());
			scriptInput.addLine("instance-name", parameters.getParameterValue("instance-name", true));
			scriptInput.addLine("real-name", parameters.getParameterValue("web-real-name", true));
			// install-directories is first added as the plain parameter value. The helper then
			// receives the same key with the parameter cast to ComplexParameter, so that parameter
			// must be of that type.
			scriptInput.addLine("install-directories", parameters.getParameterValue("web-instrumentation-directories", true));
			InstallerWebGeneral.directoriesComplexParameterToScriptInput((ComplexParameter) parameters.getParameter("web-instrumentation-directories", false), "install-directories", scriptInput);
			scriptInput.addLine("server-side",  parameters.getParameterValueAsBoolean("install-filters", true) ? 1 : 0);
			scriptInput.addLine("client-side", parameters.getParameterValueAsBoolean("install-instrumentation", true) ? 1 : 0);
			// Because && binds tighter than ?:, the flag is 1 only when both install flags are
			// true. In this branch install-instrumentation is already true, so the flag follows
			// install-dynamic-instrumentation.
			scriptInput.addLine("dynamic-inst", parameters.getParameterValueAsBoolean("install-instrumentation", true) && parameters.getParameterValueAsBoolean("install-dynamic-instrumentation", true) ? 1 : 0);
			scriptInput.addLine("restart-server", parameters.getParameterValueAsBoolean("web-allow-restart", true) ? 1 : 0);
			// Inside this branch web-manual-instrumentation is always false, so manual-inst is
			// always sent as 0; likewise client-side is always 1.
			scriptInput.addLine("manual-inst", parameters.getParameterValueAsBoolean("web-manual-instrumentation", true) ? 1 : 0);

			ScriptCollection script = new ScriptCollection(getSetupProcess(), "ww-verify-instrumentation", scriptInput, focalDbServer);
			script.setIncludeIgnore(true);
			script.setOldStdoutFormat(true, false);
			script.invoke();
		}
	}

	@Override
	public boolean isMandatory() throws PssInternalException {
		// Mirrors the guard in execute, so the entry is optional whenever the script would be
		// skipped.
		return super.isMandatory() &&
				WebServerTypeCode.SAP_WAS_ABAP.equals(getParameters().getParameterValue("web-type", true)) &&
				getParameters().getParameterValueAsBoolean("install-instrumentation", true) &&
				getParameters().getParameterValueAsBoolean("install-static-instrumentation", true) &&
				!getParameters().getParameterValueAsBoolean("web-manual-instrumentation", true);
	}
}
