/*
 * Runs "ulimit -d" on OS types that require a ulimit check and adds a message when the reported
 * data limit is below the registry's required value. The comparison lives in the public static
 * getUlimitError, which works on any output text without an analyzer instance.
 */
package com.sydalia.infra.agents.core.analyzer.workers;

import com.sydalia.infra.setup.core.registry.SetupRegistrySettings;
import com.sydalia.shared.util.command.CommandDynamicBufferStdHandles;
import com.sydalia.shared.exception.PssInternalException;
import com.sydalia.shared.util.os.LocalOsDetails;
import com.sydalia.shared.util.ui.UiMessage;

public class AnalyzerUlimit extends AbstractRemoteIvpAnalyzer
{
	public static final String SETTING_ULIMIT = "ulimit-data-required";

	@Override
	public void analyzeOnLocalMachine () throws PssInternalException
	{
		LocalOsDetails os = new LocalOsDetails ();
		// Other OS types return here, so no command is run and no message is added.
		if (!os.getOsType ().isUlimitRequired ())
		{
			return;
		}

		String commandLine = "ulimit -d";
		CommandDynamicBufferStdHandles command = new CommandDynamicBufferStdHandles (commandLine);
		command.run ();
		String result = command.getAllResult ();
		
		UiMessage message = getUlimitError (result);
		// Null means the limit is unlimited or at least the required value, so nothing is
		// reported.
		if (message == null)
		{
			return;
		}

		addMessage (message);
	}

	/**
	 * Accepts trimmed "unlimited" in any letter case; otherwise the text must be an integer or
	 * parseInt throws. Example: "65536" against a required 131072 returns message 11103 with
	 * current 65536, while an equal value passes.
	 */
	public static UiMessage getUlimitError (String result) throws PssInternalException
	{
		result = result.trim ();

		if (result.equalsIgnoreCase ("unlimited"))
		{
			return null;
		}
		
		int amount = Integer.parseInt (result);
		// The required value is read from the registry setting named by SETTING_ULIMIT on each
		// call.
		int required = SetupRegistrySettings.getInstance ().getSettingInt (SETTING_ULIMIT);

		if (amount >= required)
		{
			return null;
		}

		UiMessage message = new UiMessage (11103, "increase ulimit");
		message.setParameter ("current", amount);
		
		return message;
	}
}
