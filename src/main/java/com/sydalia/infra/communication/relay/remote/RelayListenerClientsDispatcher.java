/*
 * Moves sockets from a shared ListenerClients queue into a task pool built from the listener
 * registry settings, wrapping each one in a RemoteI3FPRequest. run drains the queue and then waits
 * on the queue's monitor, so whoever adds a client has to notify on that same object. stop sets
 * the flag, stops the pool and notifies, so the loop can exit.
 */
package com.sydalia.infra.communication.relay.remote;

import com.sydalia.infra.communication.core.server.ListenerClients;
import com.sydalia.infra.communication.relay.RelayLogger;
import com.sydalia.shared.communication.CommunicationException;
import com.sydalia.shared.exception.PssInternalException;
import com.sydalia.shared.util.taskpools.TaskPoolFactory;
import com.sydalia.shared.util.taskpools.TaskPoolInterface;

import java.net.Socket;

/* Manages the tasks queue for the core i3 ListenerClients 
 */
public class RelayListenerClientsDispatcher implements Runnable 
{

	private ListenerClients m_queue;
	private boolean m_stop = false;
	private TaskPoolInterface m_pool;

	public RelayListenerClientsDispatcher(String product, ListenerClients queue) throws CommunicationException
	{
		m_queue = queue;
		try
		{
			m_pool = new TaskPoolFactory("IN").loadFromRegistry("listener");
			m_pool.start();
		}
		catch (PssInternalException e)
		{
			throw new CommunicationException("cannot load task pool", e);
		}
	}

	public void stop()
	{
		m_stop = true;
		m_pool.stop(1000);
		synchronized (m_queue)
		{
			m_queue.notifyAll();
		}
	}

	public void run() 
	{
		while (!m_stop)
		{

			// handle all data in the queue
			startHandlers();

			// the queue may have data now, wait until the queue has data or until interrupted
			synchronized (m_queue)
			{
				try
				{
					if (m_queue.isEmpty() && !m_stop)
						m_queue.wait();
				}
				catch (InterruptedException e)
				{
				}
			}
		}
	}

	private void startHandlers()
	{
		while (true)
		{
			Socket client = m_queue.getClient();
			if (client == null)
				break;

			RemoteI3FPRequest remoteI3FPRequest = new RemoteI3FPRequest(client);
			try
			{
				// A task the pool refuses is logged and dropped, and the loop goes on with the
				// next queued socket.
				m_pool.addTask(remoteI3FPRequest);
			}
			catch (Exception e)
			{
				RelayLogger.warning(1000198, null, e);
			}
		}
	}
}
