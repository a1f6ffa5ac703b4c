package com.sydalia.shared.util.setup;

import com.sydalia.infra.main.core.threads.MainThread;
import com.sydalia.infra.setup.core.process.SetupProcessDummy;
import com.sydalia.infra.setup.core.scripts.ScriptInput;
import com.sydalia.infra.setup.core.scripts.ScriptRenameMove;
import com.sydalia.shared.exception.PssInternalException;

/**
 * class to invoke script files
 */
public class SetupScript 
{
	/**
	 * Lines added here go to the stdin object taken from the script after it is created.
	 */
	private ScriptInput m_input;
	private ScriptRenameMove m_script;
	
	/**
	 * create new script for runnning. scripts must not be run from the main thread,
	 * but from a queued thread for example.
	 * @param serviceId
	 * @param alias
	 * @throws PssInternalException
	 */
	public SetupScript(String serviceId, String alias) throws PssInternalException
	{
		// check if main thread
		MainThread.verifyNotMainThread();
		
		// create local instance
		ScriptInput input = new ScriptInput(); 
		input.setAutoInput(false);
		m_script = new ScriptRenameMove(new SetupProcessDummy(null),serviceId,input,alias,false);
		// Lines must go through the script's own stdin, not through the local input object.
		m_input = m_script.getStdin();
	}
	
	/**
	 * add simple parameter (string)
	 * @param name
	 * @param value
	 */
	public void addLine(String name, String value)
	{
		m_input.addLine(name, value);
	}
	
	/**
	 * add simple parameter (int)
	 * @param name
	 * @param value
	 */
	public void addLine(String name, int value)
	{
		m_input.addLine(name, value);
	}
	
	/**
	 * add simple parameter (boolean)
	 * @param name
	 * @param value
	 */
	public void addLine(String name, boolean value)
	{
		m_input.addLine(name, value);
	}
	
	/**
	 * a line which has no relation to other - simply added.
	 * @param line
	 */
	public void addLineWithoutValue(String line)
	{
		m_input.addLineWithoutValue(line);
	}
	
	/**
	 * add an already encrypted password parameter.
	 *
	 * @param name
	 * @param encryptedPassword
	 * @throws PssInternalException
	 */
	public void addPasswordLine(String name, String encryptedPassword) throws PssInternalException
	{
		// The password must already be encrypted; it is passed on as given.
		m_input.addPasswordLine(name, encryptedPassword);
	}
	
	/**
	 * invoke the script for being executed
	 * @throws PssInternalException
	 */
	public void invoke(boolean old, boolean simulateScriptEnd) throws PssInternalException
	{
		// The output format is set just before each invoke.
		m_script.setOldStdoutFormat(old, simulateScriptEnd);
		m_script.invoke();
	}
}
