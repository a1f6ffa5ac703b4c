/*
 * Runs the collector verification script, dn-col-verify, on the collector server of a .NET
 * app-tier setup. Only editing an existing web instance skips it. execute casts the process to
 * SetupProcessAppTierDotNet to reach the collector DbServer. It passes the collector's
 * installation folder, the process name, the type and the mode code as script lines, then invokes
 * the script on that same server.
 */
package com.sydalia.dotnet.setup.components.entries.apptier;

import com.sydalia.dotnet.setup.components.processes.SetupProcessAppTierDotNet;
import com.sydalia.infra.db.DbServer;
import com.sydalia.infra.setup.core.collection.entries.predefined.CollectionEntryVerifierNoResponse;
import com.sydalia.infra.setup.core.process.SetupProcess;
import com.sydalia.infra.setup.core.scripts.ScriptCollection;
import com.sydalia.infra.setup.core.scripts.ScriptInput;
import com.sydalia.infra.setup.core.types.mode.SetupMode;
import com.sydalia.infra.setup.core.types.mode.SetupModeEdit;
import com.sydalia.shared.exception.PssInternalException;

public class EntryDotNetVerifyCollector extends CollectionEntryVerifierNoResponse
{

	public EntryDotNetVerifyCollector(SetupProcess setupProcess) throws PssInternalException
	{
		super(setupProcess);
		addScope("detected-proxy-id");
		addScope("collector-server-machine-name");
		addScope("process-name");
		addScope("type");
	}

	@Override
	protected void execute() throws PssInternalException
	{
		// The cast throws ClassCastException if this entry is added to any other kind of setup
		// process.
		SetupProcessAppTierDotNet setupProcess = (SetupProcessAppTierDotNet) getSetupProcess();
		SetupMode mode = setupProcess.getMode();
		String type = getParameters().getParameterValue("type", true);
		boolean isExisting = false;
		// The skip needs both edit mode and type "web"; for example, a web type in a new install,
		// or any other type in edit mode, still runs the script.
		if (mode instanceof SetupModeEdit)
		{
			if (type.equals("web"))
			{
				isExisting = true;
			}
		}

		if (!isExisting)
		{
			DbServer collector = setupProcess.getCollectorDbServer();
			ScriptInput arguments = new ScriptInput();
			arguments.setAutoInput(false);
			arguments.addLine("home-dir", collector.getInstallationFolder());
			arguments.addLine("process-name", getParameters().getParameterValue("process-name", true));
			arguments.addLine("type", getParameters().getParameterValue("type", true));
			arguments.addLine("install-mode", mode.getCode());
			// The script runs on the same collector server whose installation folder was passed as
			// home-dir.
			ScriptCollection cmd = new ScriptCollection(getSetupProcess(), "dn-col-verify",
					arguments, collector);
			cmd.setOldStdoutFormat(true, false);
			cmd.invoke();
		}

	}

}
