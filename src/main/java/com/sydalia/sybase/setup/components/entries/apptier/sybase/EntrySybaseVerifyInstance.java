/*
 * Verifies a Sybase instance by running a verification script against the collector database
 * server with the gathered connection fields, then records the detected Sybase version as a
 * parameter. The constructor declares the fields the entry depends on. Execution builds the script
 * input, runs the script, extracts the version and applies the instance name through a shared
 * helper. Subclasses can change the connection flag and extend the input.
 */
package com.sydalia.sybase.setup.components.entries.apptier.sybase;

import com.sydalia.infra.parameters.Parameter;
import com.sydalia.infra.services.core.setup.InterfaceSetupProcessWithOsAuthetication;
import com.sydalia.infra.setup.core.collection.entries.CollectionEntryPriority;
import com.sydalia.infra.setup.core.collection.entries.predefined.CollectionEntryVerifierNoResponse;
import com.sydalia.infra.setup.core.process.SetupProcess;
import com.sydalia.infra.setup.core.process.SetupProcessAppTierRemote;
import com.sydalia.infra.setup.core.scripts.Script;
import com.sydalia.infra.setup.core.scripts.ScriptCollection;
import com.sydalia.infra.setup.core.scripts.ScriptInput;
import com.sydalia.infra.setup.core.scripts.result.ScriptResult;
import com.sydalia.infra.setup.core.scripts.result.ScriptResultDetect;
import com.sydalia.shared.exception.InfraException;
import com.sydalia.shared.exception.PssInternalException;
import com.sydalia.sybase.setup.components.processes.SetupProcessAppTierSybase;

import java.util.LinkedList;

public class EntrySybaseVerifyInstance extends CollectionEntryVerifierNoResponse {

	public EntrySybaseVerifyInstance(SetupProcess setupProcess) throws PssInternalException {
		super(setupProcess);
		// These are the fields getInput reads as mandatory. The monitor port is not scoped, which
		// matches its optional read below.
		addScope("detected-proxy-id");
		addScope("collector-server-machine-name");
		addScope("instance-server-machine-name");
		addScope("sybase-instance-name");
		addScope("sybase-port");
		addScope("sybase-i3-user");
		addScope("sybase-i3-encrypted-password");
	}

	protected ScriptInput getInput()throws PssInternalException
	{
		ScriptInput input = new ScriptInput();
		input.setAutoInput(false);
		input.addLine("server", getParameters().getParameterValue("collector-server-machine-name", true));
		input.addLine("instance-server", getParameters().getParameterValue("instance-server-machine-name", true));
		input.addLine("instance-name", getParameters().getParameterValue("sybase-instance-name", true));
		input.addLine("port", getParameters().getParameterValue("sybase-port", true));
		input.addLine("username", getParameters().getParameterValue("sybase-i3-user", true));
		input.addLineDirect("sybase-i3-encrypted-password", getParameters());
		input.addLineWithoutValue("/products/i3fp/install/properties/output-script");
		input.addLine("ischeckversion", true);
		String monitorPort = getParameters().getParameterValue("sybase-monitor-port", false);
		if (monitorPort == null)
		{
			// Monitor port is not mandatory
			monitorPort = "";
		}
		input.addLine("monitor-port", monitorPort);
		input.addLine("connect-to-pw", getStdinConnectToPw());
		return input;
	}

	protected boolean getStdinConnectToPw() throws PssInternalException
	{
		InterfaceSetupProcessWithOsAuthetication process =
				(InterfaceSetupProcessWithOsAuthetication) getSetupProcess();
		// Connect-to-PW is true only when OS authentication is not required; the OS-connection
		// subclass overrides this to always return true.
		return !process.isOsAuthenticationRequired();
	}

	protected void execute() throws PssInternalException {
		SetupProcessAppTierSybase process = 
				(SetupProcessAppTierSybase) getSetupProcess();
		// The script runs against the process's collector server, so the setup process must be the
		// Sybase app-tier type or the cast fails.
		ScriptCollection script = runScript(getSetupProcess(), "sy-verify-instance", getInput(), 
				process.getCollectorDbServer());
		setVersion(script);
		// The instance name is applied only after the version is recorded; a missing version
		// throws first, and this step is then skipped.
		SetupProcessAppTierRemote.setInstanceName(getParameters(), getDefaults(), "sybase-instance-name");
	}

	private void setVersion(Script script) throws PssInternalException
	{
		LinkedList<ScriptResult> results = script.getScriptResults();
		if (!script.isRunScriptRequired())
		{
			setParameterAndForceDefaults(new Parameter("sybase-version", "10"));
			// The script was not run, so no version was detected; use a default
			return;
		}

		boolean versionSet = false;
		// The first detect result whose name ends in "version" wins. For example, a result named
		// "server-version" with value "15.7" sets sybase-version to 15.7, and any later matches
		// are ignored.
		for (ScriptResult result : results)
		{
			if (!(result instanceof ScriptResultDetect))
			{
				continue;
			}
			String name = ((ScriptResultDetect)result).getDetectedName();
			String value = ((ScriptResultDetect)result).getDetectedValue();
			if (name.endsWith("version"))
			{
				setParameterAndForceDefaults(new Parameter("sybase-version" ,value));
				versionSet = true;
				break;
			}
		}
		if (!versionSet)
		{
			// A script that ran but reported no version fails the entry, instead of falling back
			// to the default used when no run was required.
			throw new InfraException(null,"could not find Sybase version in script results");
		}
	}

	protected CollectionEntryPriority getPriority() throws PssInternalException
	{
		return CollectionEntryPriority.VALUES_BYPASS;
	}
}
