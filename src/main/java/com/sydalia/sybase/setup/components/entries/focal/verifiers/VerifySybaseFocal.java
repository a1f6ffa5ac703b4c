/*
 * Runs the sy-verify-focal script collection against one database server. Success is reported as
 * true, and failure either as false or as a thrown exception.
 */
package com.sydalia.sybase.setup.components.entries.focal.verifiers;

import com.sydalia.infra.db.DbServer;
import com.sydalia.infra.setup.core.process.SetupProcess;
import com.sydalia.infra.setup.core.scripts.ScriptCollection;
import com.sydalia.infra.setup.core.scripts.ScriptInput;
import com.sydalia.shared.exception.InfraException;
import com.sydalia.shared.exception.PssInternalException;

public class VerifySybaseFocal
{
	private DbServer m_server;
	private SetupProcess m_process;
		
	public VerifySybaseFocal(SetupProcess setupProcess, String serverName) throws PssInternalException
	{
		// The server is looked up by name once, at construction, through the setup process's
		// proxy, and is reused by every verify call.
		m_server = DbServer.loadByProxyAndName(setupProcess.getProxy(), serverName, false, true);
		m_process = setupProcess;
	}

	/**
	 * With suppressException true, an InfraException from the scripts yields false. With it false
	 * the exception propagates, so a normal return is always true.
	 */
	public boolean verify(boolean suppressException) throws PssInternalException
	{
		boolean ret = false;
		
		ScriptInput input = new ScriptInput();
		
		// Input is built by hand: automatic input is off and a single placeholder line with no
		// value is supplied.
		input.setAutoInput(false);
		
		input.addLineWithoutValue("dummy");
		
		ScriptCollection scriptCollection = new ScriptCollection(m_process, "sy-verify-focal", input, m_server);		
		scriptCollection.setIncludeIgnore(false);		
		scriptCollection.setHandleErrors(false);		
		
		try
		{
			scriptCollection.invoke();
			
			ret = true;
		}
		catch (InfraException ex)
		{
			if (!suppressException)
				throw ex;
		}
	
		
		return ret;
	}
}
