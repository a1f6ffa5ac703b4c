/*
 * Verifies the SAP connection settings by running the sq-verify-sap script when InterPoint
 * installation is requested. invoke returns null outside a SQL Server environment and otherwise
 * proceeds with the inherited invoke. execute casts the setup process to
 * SetupProcessAppTierSqlServer, so the entry works only under that process type. It then builds a
 * ScriptInput from the six SAP parameters and runs the script against the process's collector
 * database server.
 */
package com.sydalia.sqlserver.setup.components.entries.sap;

import com.sydalia.infra.setup.core.collection.entries.predefined.CollectionEntryVerifierNoResponse;
import com.sydalia.infra.setup.core.parameter.SetupParameters;
import com.sydalia.infra.setup.core.process.SetupProcess;
import com.sydalia.infra.setup.core.scripts.ScriptInput;
import com.sydalia.shared.exception.PssInternalException;
import com.sydalia.shared.util.configuration.ProxyConfiguration;
import com.sydalia.sqlserver.setup.components.processes.SetupProcessAppTierSqlServer;

import org.jdom.Element;

public class EntrySqlServerVerifySap extends CollectionEntryVerifierNoResponse
{
	public EntrySqlServerVerifySap(SetupProcess process) throws PssInternalException
	{
		super(process);
		addScope("install-sap-inter-point");
		addScope("sqlserver-sap-default-application-server");
		addScope("sqlserver-sap-system-name");
		addScope("sqlserver-sap-system-number");
		addScope("sqlserver-sap-user");
		addScope("sqlserver-sap-encrypted-password");
		addScope("sqlserver-sap-client-id");
		addScope("detected-proxy-id");
	}

	@Override
	public boolean isMandatory() throws PssInternalException
	{
		// The entry becomes mandatory only when the inherited rule holds and the InterPoint answer
		// is true.
		if (!super.isMandatory())
			return false;

		if (getParameters().getParameterValueAsBoolean("install-sap-inter-point", true))
			return true;

		return false;
	}


	@Override
	public Element invoke() throws PssInternalException
	{
		ProxyConfiguration configuration = new ProxyConfiguration(getSetupProcess().getProxy());

		if (!configuration.isSqlServerEnvironment())
			return null;

		return super.invoke();
	}

	@Override
	protected void execute() throws PssInternalException
	{
		// The cast throws ClassCastException when the entry is used with any other process type.
		SetupProcessAppTierSqlServer process = (SetupProcessAppTierSqlServer) getSetupProcess();
		SetupParameters parameters = getParameters();

		boolean doInterpoint = parameters.getParameterValueAsBoolean("install-sap-inter-point", true);

		// Without InterPoint there is nothing to verify and no script runs.
		if (!doInterpoint)
			return;


		ScriptInput input = new ScriptInput();
		input.setAutoInput(false);
		// Line keys map the setup parameters to the script's names; for example, the system name
		// is passed as system_id.
		input.addLine("system_id", parameters.getParameterValue("sqlserver-sap-system-name", true));
		input.addLine("default-app-server", parameters.getParameterValue("sqlserver-sap-default-application-server", true));
		input.addLine("system-number", parameters.getParameterValue("sqlserver-sap-system-number", true));
		input.addLine("username", parameters.getParameterValue("sqlserver-sap-user", true));
		// The password is added through addPasswordLine, apart from the plain lines, and is taken
		// just as it is stored in its encrypted parameter.
		input.addPasswordLine("password", parameters.getParameterValue("sqlserver-sap-encrypted-password", true));
		input.addLine("client-id", parameters.getParameterValue("sqlserver-sap-client-id", true));
		// The script runs against the collector database server taken from the process.
		runScript(process, "sq-verify-sap", input, process.getCollectorDbServer());
	}
}
