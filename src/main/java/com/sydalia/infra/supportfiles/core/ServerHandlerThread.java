package com.sydalia.infra.supportfiles.core;

/**
 * Runs one stage of a server's support collection in the servers task pool.
 */
public class ServerHandlerThread implements Runnable
{
	private ServerHandler m_handler;

	public ServerHandlerThread(ServerHandler handler)
	{
		m_handler = handler;
	}

	public void run()
	{
		m_handler.makeSupport();
	}
}
