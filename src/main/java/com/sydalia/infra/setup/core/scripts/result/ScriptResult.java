package com.sydalia.infra.setup.core.scripts.result;

import com.sydalia.infra.setup.core.process.SetupProcess;
import com.sydalia.infra.setup.core.scripts.Script;
import com.sydalia.shared.exception.InfraException;
import com.sydalia.shared.exception.PssInternalException;
import com.sydalia.shared.util.streams.resource.ResourceStream;
import com.sydalia.shared.util.ui.UiMessage;

/**
 * prototype of class that handles script results (stdout)
 */
public abstract class ScriptResult
{
	/**
	 * Set through setScript and setSetupProcess, which must be called before analyzeResult; the
	 * getters return the fields as they are, and subclasses dereference them.
	 */
	private Script m_script;
	private SetupProcess m_process;

	/**
	 * analyzes script result, according to result type
	 * @throws PssInternalException
	 */
	public abstract void analyzeResult() throws PssInternalException;

	/**
	 * indicates if the script needs to be saved (can be aborted later) or gone forever
	 * @return true if script needs to be saved
	 */
	public abstract boolean saveResult();

	protected SetupProcess getSetupProcess()
	{
		return m_process;
	}
	public void setSetupProcess(SetupProcess process)
	{
		m_process = process;
	}
	public void setScript(Script script)
	{
		m_script = script;
	}

	/**
	 * returns the running (or ran) script
	 * @return the script that handles this result
	 * @throws PssInternalException
	 */
	protected Script getScript() throws PssInternalException
	{
		return m_script;
	}

	/**
	 * reads resource object from script stdout
	 * @return the resource object found on the stdout
	 * @throws PssInternalException
	 */
	protected UiMessage getResourceFromScript() throws PssInternalException
	{
		try
		{
			// Reads from the script's stdout after the keyword line. Any failure, including a null
			// script, is rethrown as InfraException.
			ResourceStream resourceStream = new ResourceStream(m_script.getStdout());
			return resourceStream.readResource();
		}
		catch (Exception e)
		{
			throw new InfraException(e, "error getting resource from script result");
		}
	}
}
