/*
 * Runs a collection script on the collector database server and turns its detection results into
 * defaults for the "instance-name" and Siebel path fields, with no user response. execute builds
 * the script through getScript and invokes it. It then resets both defaults to empty and copies in
 * values whose detected names end in "siebel-enterprise-name" or "path". Subclasses supply the
 * service id, the stdout format choice and any extra input lines.
 */
package com.sydalia.siebel.setup.components.entries;

import com.sydalia.infra.setup.core.collection.entries.predefined.CollectionEntryNoResponse;
import com.sydalia.infra.setup.core.process.SetupProcess;
import com.sydalia.infra.setup.core.scripts.ScriptCollection;
import com.sydalia.infra.setup.core.scripts.ScriptInput;
import com.sydalia.infra.setup.core.scripts.result.ScriptResult;
import com.sydalia.infra.setup.core.scripts.result.ScriptResultDetect;
import com.sydalia.shared.exception.PssInternalException;
import com.sydalia.siebel.setup.components.processes.SetupProcessAppTierSiebel;

import java.util.LinkedList;

/**
 * Abstract class for getting siebel system details.
 */
public abstract class EntrySiebelGetSystemDetails extends CollectionEntryNoResponse
{
	public EntrySiebelGetSystemDetails(SetupProcess setupProcess) throws PssInternalException
	{
		super(setupProcess);
		addScope("detected-proxy-id");
		addScope("collector-server-machine-name");
		addScope(SetupProcessAppTierSiebel.PARAMETER_SIEBEL_DATABASE_INSTANCE_NAME);
	}

	/**
	 * Abstract methods : Script serviceId and optional input lines
	 */
	protected abstract String getServiceIdForScript();

	/**
	 * Returning false switches the script to the old stdout format with both flags set.
	 */
	protected abstract boolean supportNewScriptStdoutFormat();

	/**
	 * Called after the "dummy" line is added, so the subclass lines follow it.
	 */
	protected abstract void setAdditionalInputLines(ScriptInput inputBuilder) throws PssInternalException;

	/**
	 * Method for invoking script and receiving results of instance name and path via scriptCollection
	 * Initializing instance name and path parameters with values received from script result.
	 */
	@Override
	protected void execute() throws PssInternalException
	{
		ScriptCollection script = getScript();
		script.invoke();
		LinkedList<ScriptResult> results = script.getScriptResults();
		// Both defaults are cleared before results are read. A result that is missing leaves ""
		// rather than a value from an earlier run.
		setEmpty();
		for (ScriptResult result : results)
		{
			ScriptResultDetect detectionResult =
				(ScriptResultDetect)result;
			if (detectionResult.getDetectedName().endsWith("siebel-enterprise-name"))
			{
				getDefaults().setDefaultValue("instance-name",
																			detectionResult.getDetectedValue());
			}
			// Matching is by suffix and runs separately from the check above. Names such as
			// "siebel-path" or "install-path" both match, and a later match overwrites an earlier
			// one.
			if (detectionResult.getDetectedName().endsWith("path"))
			{
				getDefaults().
					setDefaultValue(SetupProcessAppTierSiebel.PARAMETER_SIEBEL_PATH,
													detectionResult.getDetectedValue());
			}
		}
	}

	private void setEmpty() throws PssInternalException
	{
		getDefaults().setDefaultValue("instance-name",
													"");
		getDefaults().setDefaultValue(SetupProcessAppTierSiebel.PARAMETER_SIEBEL_PATH,
													"");
	}

	/**
	 * Automatic input is off. The input starts with a "dummy" line that has no value, followed by
	 * the subclass lines, and the script runs against the process's collector database server.
	 */
	private ScriptCollection getScript() throws PssInternalException
	{
		SetupProcessAppTierSiebel process =
			(SetupProcessAppTierSiebel)getSetupProcess();
		ScriptInput input = new ScriptInput();
		input.setAutoInput(false);
		input.addLineWithoutValue("dummy");
		setAdditionalInputLines(input);
		ScriptCollection script = new ScriptCollection(process,
																									 getServiceIdForScript(),
																									 input,
																									 process.
																									 getCollectorDbServer());
		script.setOptionalDetection(true);
		if (!supportNewScriptStdoutFormat())
		{
			script.setOldStdoutFormat(true, true);
		}
		return script;
	}
}
