package com.sydalia.infra.thin.core.server;

import com.sydalia.infra.thin.ThinServerLogger;
import com.sydalia.shared.exception.PssInternalException;
import com.sydalia.shared.util.taskpools.TaskPoolFactory;
import com.sydalia.shared.util.taskpools.TaskPoolInterface;

import javax.net.ssl.SSLSocket;

/**
 * Hands each accepted SSL socket to a ThinServerWorker on the "thin-listener" task pool of the
 * infrastructure (pool settings in the registry). It counts the sockets still waiting for a
 * thread, and notifies its monitor each time a worker takes one, so the listener can hold back
 * accepting while too many wait.
 */
public class ThinServerDispatch
{
	private static volatile ThinServerDispatch m_instance;

	private TaskPoolInterface m_pool;
	private Object m_monitor = new Object();
	private int m_waitingSockets = 0;

	private ThinServerDispatch(TaskPoolInterface pool) throws PssInternalException
	{
		m_pool = pool;
		m_pool.start();
	}

	public static ThinServerDispatch start() throws PssInternalException
	{
		return start(new TaskPoolFactory("IN").loadFromRegistry("thin-listener"));
	}

	/**
	 * Starts the dispatch on the given pool. The instance replaces any earlier one.
	 */
	static ThinServerDispatch start(TaskPoolInterface pool) throws PssInternalException
	{
		ThinServerDispatch dispatch = new ThinServerDispatch(pool);
		m_instance = dispatch;
		return dispatch;
	}

	public static ThinServerDispatch getInstance()
	{
		return m_instance;
	}

	public void addClient(final SSLSocket client) throws PssInternalException
	{
		synchronized (m_monitor)
		{
			m_waitingSockets++;
		}

		try
		{
			m_pool.addTask(new Runnable()
			{
				public void run()
				{
					taken();
					new ThinServerWorker(client).run();
				}
			});
		}
		catch (PssInternalException e)
		{
			// The socket never reaches a worker, so it is closed here.
			taken();
			try
			{
				client.close();
			}
			catch (Exception closeError)
			{
				ThinServerLogger.getLogger().fine("closing socket failed", closeError);
			}
			throw e;
		}
	}

	private void taken()
	{
		synchronized (m_monitor)
		{
			m_waitingSockets--;
			m_monitor.notifyAll();
		}
	}

	/**
	 * Sockets accepted and not yet taken by a worker.
	 */
	public int getNumberOfWaitingSockets()
	{
		synchronized (m_monitor)
		{
			return m_waitingSockets;
		}
	}

	public int getQueueSize()
	{
		return getNumberOfWaitingSockets();
	}

	/**
	 * Notified each time a worker takes a socket.
	 */
	public Object getTaskPoolMonitor()
	{
		return m_monitor;
	}
}
