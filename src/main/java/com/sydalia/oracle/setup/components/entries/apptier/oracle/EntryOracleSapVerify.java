/*
 * Verifies the SAP connection settings by running the or-verify-sap collection script against the
 * database server of the collector server. It does this only when install-sap-inter-point is true.
 * The constructor registers as scope the parameters the entry reads. isMandatory and execute read
 * the same flag, so when it is false the entry is not required and no script runs. The script gets
 * named input lines built from the setup parameters, and the password is passed through
 * addPasswordLine.
 */
package com.sydalia.oracle.setup.components.entries.apptier.oracle;

import com.sydalia.infra.setup.core.collection.entries.predefined.CollectionEntryVerifierNoResponse;
import com.sydalia.infra.setup.core.parameter.SetupParameters;
import com.sydalia.infra.setup.core.process.SetupProcess;
import com.sydalia.infra.setup.core.scripts.ScriptCollection;
import com.sydalia.infra.setup.core.scripts.ScriptInput;
import com.sydalia.infra.setup.core.server.Server;
import com.sydalia.shared.exception.PssInternalException;

public class EntryOracleSapVerify extends CollectionEntryVerifierNoResponse {

	public EntryOracleSapVerify(SetupProcess setupProcess) throws PssInternalException {
		super(setupProcess);
		
		// Each parameter the script input is built from is registered here, along with the flag
		// that gates the whole entry.
		addScope("instance-name");
		addScope("install-sap-inter-point");
		
		addScope("oracle-sap-system-name");
		addScope("oracle-sap-default-application-server");
		addScope("oracle-sap-system-number");
		addScope("oracle-sap-user");
		addScope("oracle-sap-encrypted-password");
		addScope("oracle-sap-client-id");
		
		addScope("detected-proxy-id");
	}

	@Override
	public boolean isMandatory() throws PssInternalException {
		// A false from the base class wins, and the flag is consulted only once the base class
		// says the entry is mandatory.
		if (!super.isMandatory())
			return false;
		
		SetupParameters parameters = getParameters();
		boolean interPoint = parameters.getParameterValueAsBoolean("install-sap-inter-point", true);
		if (interPoint)
			return true;
		
		return false;
	}

	@Override
	protected void execute() throws PssInternalException {
		SetupParameters parameters = getParameters();
		boolean interPoint = parameters.getParameterValueAsBoolean("install-sap-inter-point", true);
		// execute repeats the flag check, so calling it directly with the flag off still runs
		// nothing.
		if (!interPoint)
			return;

		// The collector server is resolved from collector-server-machine-name. Its name is sent as
		// db-server, and its database server is where the script runs.
		Server collectorServer = getSetupProcess().getServers().getServerByParameter("collector-server-machine-name", true);
		
		ScriptInput scriptInput = new ScriptInput();
		scriptInput.setAutoInput(false);
		scriptInput.addLine("db-server", collectorServer.getName());
		scriptInput.addLine("db-instance", parameters.getParameterValue("instance-name", true));
		scriptInput.addLine("system_id", parameters.getParameterValue("oracle-sap-system-name", true));
		scriptInput.addLine("default-app-server", parameters.getParameterValue("oracle-sap-default-application-server", true));
		scriptInput.addLine("system-number", parameters.getParameterValue("oracle-sap-system-number", true));
		scriptInput.addLine("username", parameters.getParameterValue("oracle-sap-user", true));
		// The stored encrypted password value is passed unchanged, but it goes through
		// addPasswordLine rather than addLine.
		scriptInput.addPasswordLine("password", parameters.getParameterValue("oracle-sap-encrypted-password", true));
		scriptInput.addLine("client-id", parameters.getParameterValue("oracle-sap-client-id", true));
		
		ScriptCollection script = new ScriptCollection(getSetupProcess(), "or-verify-sap", scriptInput, collectorServer.getDbServer());
		script.setOldStdoutFormat(true, false);
		// The script outcome is not read back here; invoke is the last step of the check.
		script.invoke();
	}
}
