package com.sydalia.infra.update.core.api;

import com.sydalia.infra.setup.core.scripts.ScriptInput;

/**
 * The standard input an update class gives a script, as prepared by the update class: one text
 * for the script and one with the secrets masked for the log. Lines added later follow it.
 */
public class UpdateScriptStdin extends ScriptInput
{
	private String m_inputForLog;
	private String m_inputForScript;

	public UpdateScriptStdin(String inputForLog, String inputForScript)
	{
		m_inputForLog = inputForLog == null ? "" : inputForLog;
		m_inputForScript = inputForScript == null ? "" : inputForScript;
	}

	@Override
	public String getInputForLog()
	{
		return m_inputForLog + super.getInputForLog();
	}

	@Override
	public String getInputForScript()
	{
		return m_inputForScript + super.getInputForScript();
	}
}
