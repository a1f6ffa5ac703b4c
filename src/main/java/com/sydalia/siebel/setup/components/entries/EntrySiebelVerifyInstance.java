/*
 * Checks Siebel connection details by running a script chosen by the subclass on the collector
 * database server, with no user response. execute turns off automatic input and adds the subclass
 * lines first. It then adds the user, password, gateway server and path parameters in that order
 * and invokes the script. The constructor puts those parameters and the collector server name in
 * the entry's scope.
 */
package com.sydalia.siebel.setup.components.entries;

import com.sydalia.infra.setup.core.collection.entries.predefined.CollectionEntryVerifierNoResponse;
import com.sydalia.infra.setup.core.process.SetupProcess;
import com.sydalia.infra.setup.core.scripts.ScriptCollection;
import com.sydalia.infra.setup.core.scripts.ScriptInput;
import com.sydalia.shared.exception.PssInternalException;
import com.sydalia.siebel.setup.components.processes.SetupProcessAppTierSiebel;

public abstract class EntrySiebelVerifyInstance extends CollectionEntryVerifierNoResponse
{
	public EntrySiebelVerifyInstance(SetupProcess setupProcess) throws PssInternalException
	{
		super(setupProcess);
		addScope("collector-server-machine-name");
		addScope(SetupProcessAppTierSiebel.PARAMETER_SIEBEL_USER);
		addScope(SetupProcessAppTierSiebel.PARAMETER_SIEBEL_ENCRYPTED_PASSWORD);
		addScope(SetupProcessAppTierSiebel.PARAMETER_SIEBEL_GATEWAY_SERVER);
		addScope(SetupProcessAppTierSiebel.PARAMETER_SIEBEL_PATH);
	}

	/**
	 * Called before the four standard lines, so anything it adds comes first in the script input.
	 */
	protected abstract void setAdditionalInputLines(ScriptInput inputBuilder) throws PssInternalException;

	protected abstract String getServiceIdForScript();

	protected abstract boolean supportNewScriptStdoutFormat();

	@Override
	protected void execute() throws PssInternalException
	{
		SetupProcessAppTierSiebel process =
			(SetupProcessAppTierSiebel)getSetupProcess();
		ScriptInput input = new ScriptInput();
		input.setAutoInput(false);
		setAdditionalInputLines(input);
		input.
			addLine("username", getParameters().
							getParameterValue(SetupProcessAppTierSiebel.PARAMETER_SIEBEL_USER, true));
		// The password goes in through addPasswordLine rather than addLine, which keeps it apart
		// from the plain values.
		input.
			addPasswordLine("password", getParameters().
											getParameterValue(SetupProcessAppTierSiebel.
																				PARAMETER_SIEBEL_ENCRYPTED_PASSWORD,
																				true));
		input.
			addLine("gateway-server", getParameters().
								getParameterValue(SetupProcessAppTierSiebel.PARAMETER_SIEBEL_GATEWAY_SERVER, true));
		input.
			addLine("path", getParameters().
							getParameterValue(SetupProcessAppTierSiebel.PARAMETER_SIEBEL_PATH, true));

		ScriptCollection script = new ScriptCollection(process,
																									 getServiceIdForScript(),
																									 input,
																									 process.
																									 getCollectorDbServer());
		// Returning false switches the script to the old stdout format with both flags set, as in
		// EntrySiebelGetSystemDetails.
		if (!supportNewScriptStdoutFormat())
		{
			script.setOldStdoutFormat(true, true);
		}
		// The script's results are not read here, so any failure comes from the invocation itself.
		script.invoke();
	}
}
