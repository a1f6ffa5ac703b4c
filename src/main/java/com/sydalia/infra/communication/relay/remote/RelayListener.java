package com.sydalia.infra.communication.relay.remote;

import com.sydalia.infra.communication.relay.RelayLogger;
import com.sydalia.shared.exception.InfraException;

import java.net.BindException;
import java.net.ServerSocket;
import java.net.Socket;

/**
 *  RelayListener opens a server socket and listens forever to requests.
 */

public class RelayListener extends Thread
{
	private ServerSocket server;
	private int m_serverPort;

	public RelayListener(int serverPort) throws Exception
	{
		// ports may not release immediately after the process stops,
		// therefore, we try a few times until it listens successfully 
		m_serverPort = serverPort;
		int currTry = 1;
		while (true)
		{
			try
			{
				RelayLogger.config(1000071, new Object[] { "Starting relay listener. port is " + m_serverPort });
				server = new ServerSocket(m_serverPort);
				RelayLogger.config(1000071, new Object[] { "Socket on port " + m_serverPort + " was opened successfully." });
				return;
			}
			catch (BindException e)
			{
				// will sleep about 5 * 10 = 50 seconds 
				if (currTry >= 10)
					throw new InfraException(e, "cannot listen on port " + serverPort);
				sleep(5);
				++currTry;
			}
		}
	}

	public void run()
	{
		acceptLoop();
	}

	private void sleep(int seconds)
	{
		RelayLogger.fine("sleeping (" + seconds + ") seconds");
		try { Thread.sleep(1000 * seconds); } catch (Exception e) { RelayLogger.fine("error in sleep", e); }
	}

	private void acceptLoop()
	{
		RelayLogger.info(1000060, new Object[] { m_serverPort });

		while (true)
		{
			try
			{
				Socket client = server.accept();
				new RemoteI3FPRequest(client).start();
			}
			catch (Throwable e)
			{
				RelayLogger.warning(1000056, null, e);
			}
		}
	}
}
