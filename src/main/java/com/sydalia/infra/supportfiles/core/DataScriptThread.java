/*
 * Runs one DataScript against a folder as a Runnable, logging any Throwable instead of letting it
 * escape, and exposes a flag that callers can poll for completion.
 */
package com.sydalia.infra.supportfiles.core;

import com.sydalia.infra.supportfiles.SupportLogger;

public class DataScriptThread implements Runnable
{
	private DataScript m_script;
	private String	m_folder;
	private boolean m_done = false;
	
	public DataScriptThread(DataScript script, String folder)
	{
		m_script = script;
		m_folder = folder;
	}
	
	@Override
	public void run()
	{
		try
		{
			m_script.invoke(m_folder);
		}
		catch (Throwable e)
		{
			SupportLogger.config(e, "error running script(" + m_script.getId() + ")");
		}
		
		// Set after the catch, so the flag turns true whether the script succeeded or threw.
		m_done = true;
	}
	
	public boolean finished()
	{
		return m_done;
	}
	
	public DataScript getScript()
	{
		return m_script;
	}
}
