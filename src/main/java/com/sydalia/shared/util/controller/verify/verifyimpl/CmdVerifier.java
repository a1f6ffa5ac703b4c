/*
 * Checks health by running an OS-specific command and judging its output. On Windows the trimmed
 * output must equal the configured ok response, ignoring case. On Unix the output must be empty.
 * The command and its output are written to the status before the result is decided.
 */
package com.sydalia.shared.util.controller.verify.verifyimpl;

import com.sydalia.api.sharedutil.configuration.Conf;
import com.sydalia.shared.exception.PssInternalException;
import com.sydalia.shared.util.command.Command;
import com.sydalia.shared.util.controller.report.RuleStatus;
import com.sydalia.shared.util.controller.verify.TaskParameters;

public class CmdVerifier extends OSDependentVerifier {
	protected String m_winCmd;
	protected String m_winOK;
	protected String m_unixCmd;

	public void init(Conf configuration) throws Exception
	{
		super.init(configuration);
		m_winCmd = configuration.getString("windows-command");
		m_winOK = configuration.getString("windows-ok-response");
		m_unixCmd = configuration.getString("unix-command");
	}

	protected boolean doTestForWindows(RuleStatus status, TaskParameters taskParameters) throws PssInternalException
	{
		status.put("COMMAND", m_winCmd);
		String cmdRes = runCmd(m_winCmd);
		status.put("COMMAND_OUTPUT", cmdRes);
		// Example: output " OK \n" with windows-ok-response "ok" passes. Null output fails.
		return cmdRes!=null&&cmdRes.trim().equalsIgnoreCase(m_winOK);
	}

	protected boolean doTestForUnix(RuleStatus status,TaskParameters taskParameters) throws PssInternalException
	{
		status.put("COMMAND", m_unixCmd);
		String cmdRes = runCmd(m_unixCmd);
		status.put("COMMAND_OUTPUT", cmdRes);
		// Null or whitespace-only output counts as success; any other text fails.
		return cmdRes==null||cmdRes.trim().length()==0;
	}

	/**
	 * Blocks until the command completes and returns its combined result.
	 */
	protected String runCmd(String cmd) throws PssInternalException
	{
		Command command=new Command(cmd);
		command.run();
		command.waitForCompletion();
		return command.getAllResult();
	}
}
