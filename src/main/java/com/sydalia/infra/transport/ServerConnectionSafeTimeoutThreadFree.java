/*
 * Closes a Session on a timed thread that the constructor starts. The overridden run performs the
 * base run and then waits for completion or the timeout, logging and swallowing any failure. free
 * has an empty body, so the close is already under way once the object exists.
 */
package com.sydalia.infra.transport;

import com.sydalia.autodiscovery.shared.session.Session;
import com.sydalia.shared.exception.PssInternalException;
import com.sydalia.shared.util.locking.ThreadTimedCommand;

public class ServerConnectionSafeTimeoutThreadFree extends ThreadTimedCommand
{
	private Session m_session;
	private String m_serverName;
	
	public ServerConnectionSafeTimeoutThreadFree(Session session, String serverName) throws PssInternalException
	{
		m_session = session;
		m_serverName = serverName;
		
		// Started after the session and name are stored, because the close and the failure log use
		// them.
		start("free-session");
	}
	
	@Override
	protected long getTimeout() throws PssInternalException
	{
		return ServerConnection.DEFAULT_TIMEOUT;
	}
	
	@Override
	protected void performTimedWork() throws Exception 
	{
		m_session.close();
	}
	
	@Override
	public void run()
	{
		super.run();
		
		try
		{
			// A timeout or close failure is logged at config level with the server name and never
			// reaches ServerConnection.free.
			waitUntilCompleteOrTimeout();
		}
		catch(Exception e)
		{
			// failed freeing
			TransportLogger.getLogger().config("1002207", "free failed, ignoring", new Object[] {m_serverName}, e);
		}
	}
	
	public void free() throws PssInternalException
	{
		// do nothing - started by constructor
	}	
}
