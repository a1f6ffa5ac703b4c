/*
 * For the SAP ABAP web type, transfers the focal installation packages to the collector database
 * server. It then runs the ww-verify-sap-instance-properties script there with the collected SAP
 * connection values. The server comes from the app-tier web setup process. Progress updates are
 * suppressed, and the expected time of 60 is passed to the transfer.
 */
package com.sydalia.web.setup.components.entries.apptier.sap;

import com.sydalia.infra.db.DbServer;
import com.sydalia.infra.setup.core.collection.entries.predefined.CollectionEntryVerifierNoResponse;
import com.sydalia.infra.setup.core.parameter.SetupParameters;
import com.sydalia.infra.setup.core.process.SetupProcess;
import com.sydalia.infra.setup.core.scripts.ScriptCollection;
import com.sydalia.infra.setup.core.scripts.ScriptInput;
import com.sydalia.shared.exception.PssInternalException;
import com.sydalia.web.setup.components.files.PackagesSpecifierWebFocal;
import com.sydalia.web.setup.components.processes.SetupProcessAppTierWeb;
import com.sydalia.web.setup.components.types.WebServerTypeCode;

public class EntryWebVerifySapInstance extends CollectionEntryVerifierNoResponse {

	public EntryWebVerifySapInstance(SetupProcess setupProcess) throws PssInternalException {
		super(setupProcess);
		addScope("detected-proxy-id");
		addScope("web-type");
		addScope("web-sap-system-name");
		addScope("web-sap-default-application-server");
		addScope("web-sap-system-number");
		addScope("web-sap-i3-user");
		addScope("web-sap-i3-encrypted-password");
		addScope("web-sap-client-id");
	}

	@Override
	protected void execute() throws PssInternalException {
		// The cast runs before the web-type check, so this entry needs a SetupProcessAppTierWeb
		// process even when it ends up doing nothing.
		SetupProcessAppTierWeb process = (SetupProcessAppTierWeb)getSetupProcess();
		DbServer focalDbServer = process.getCollectorDbServer();

		SetupParameters parameters = getParameters();

		String type = parameters.getParameterValue("web-type", true);
		if (WebServerTypeCode.SAP_WAS_ABAP.equals(type)) {
			// The packages are prepared and transferred before the script is built and invoked,
			// and getExpectedTime supplies the time value for that transfer.
			new PackagesSpecifierWebFocal().getFilesForInstallationComponent(process, focalDbServer)
					.prepareAndTransfer(process, getExpectedTime(), focalDbServer);

			ScriptInput scriptInput = new ScriptInput();
			// Automatic input is switched off and every line is added explicitly; the password
			// goes through addPasswordLine rather than addLine.
			scriptInput.setAutoInput(false);
			scriptInput.addLine("system-name", parameters.getParameterValue("web-sap-system-name", true));
			scriptInput.addLine("client-id", parameters.getParameterValue("web-sap-client-id", true));
			scriptInput.addLine("default-app-server", parameters.getParameterValue("web-sap-default-application-server", true));
			scriptInput.addLine("system-number", parameters.getParameterValue("web-sap-system-number", true));
			scriptInput.addLine("username", parameters.getParameterValue("web-sap-i3-user", true));
			scriptInput.addPasswordLine("password", parameters.getParameterValue("web-sap-i3-encrypted-password", true));
			ScriptCollection script = new ScriptCollection(getSetupProcess(), "ww-verify-sap-instance-properties", scriptInput, focalDbServer);
			script.setIncludeIgnore(true);
			script.setOldStdoutFormat(true, false);
			script.invoke();
		}
	}


	@Override
	public boolean isMandatory() throws PssInternalException {
		return super.isMandatory() && WebServerTypeCode.SAP_WAS_ABAP.equals(getParameters().getParameterValue("web-type", true));
	}

	@Override
	protected void updateProgress(int weight, boolean complete) throws PssInternalException {
		// do nothing
	}

	@Override
	public int getExpectedTime() {
		return 60;
	}
}
