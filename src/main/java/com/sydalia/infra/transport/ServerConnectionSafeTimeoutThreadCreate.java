/*
 * Opens a Session on its own timed thread, so ServerConnection can limit the time spent
 * connecting. The constructor stores the arguments and starts the thread at once. performTimedWork
 * picks the factory call by OS type and stores the session. getSession waits for completion or the
 * timeout and then returns what was stored.
 */
package com.sydalia.infra.transport;

import com.sydalia.autodiscovery.shared.session.Session;
import com.sydalia.autodiscovery.shared.session.SessionFactory;
import com.sydalia.shared.exception.PssInternalException;
import com.sydalia.shared.util.locking.ThreadTimedCommand;

public class ServerConnectionSafeTimeoutThreadCreate extends ThreadTimedCommand
{
	private Integer m_serverId;
	private String m_osType;
	private String m_host;
	private String m_user;
	private String m_password;
	private boolean m_enforceSecuredSession;
	private boolean m_useWindowsCpp;
	
	/**
	 * Written by the worker thread and read by getSession after the wait.
	 */
	private Session m_session;
	
	public ServerConnectionSafeTimeoutThreadCreate(Integer serverId, String osType, String host, String user, String password, boolean enforceSecuredSession, boolean useWindowsCpp) throws PssInternalException
	{
		m_serverId = serverId;
		m_osType = osType;
		m_host = host;
		m_user = user;
		m_password = password;
		m_enforceSecuredSession = enforceSecuredSession;
		m_useWindowsCpp = useWindowsCpp;
		
		// Must come after every field is assigned, because performTimedWork reads them.
		start("session-" + m_host);
	}
	
	@Override
	protected long getTimeout() throws PssInternalException
	{
		// Creation shares the connection's default timeout.
		return ServerConnection.DEFAULT_TIMEOUT;
	}
	
	@Override
	protected void performTimedWork() throws Exception 
	{
		// connect using the correct protocol
		if (m_osType.equals("windows"))
		{
			// On Windows, useWindowsCpp selects the registry-configured factory. Otherwise an SSH
			// session for Windows is opened, and that path ignores enforceSecuredSession.
			if(m_useWindowsCpp)
				m_session = SessionFactory.getInstanceByi3RegistryConfig().getSession(m_serverId, m_host, m_osType, m_user, m_password, m_enforceSecuredSession);
			else
				m_session = SessionFactory.getInstance().getSSHSessionWindows(m_serverId, m_host, m_user, m_password);
		}
		else 
		{
			// open session
			m_session = SessionFactory.getInstanceByi3RegistryConfig().getSession(m_serverId, m_host, m_osType, m_user, m_password, m_enforceSecuredSession);
		}
	}
	
	public Session getSession() throws PssInternalException
	{
		// Returns only after the work has finished or the timeout has passed.
		waitUntilCompleteOrTimeout();
		
		return m_session;
	}
}
