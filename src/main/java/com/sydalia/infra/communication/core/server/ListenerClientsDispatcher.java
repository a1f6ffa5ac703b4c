/*
 * Drains accepted sockets from the shared ListenerClients queue and runs each one as a
 * RequestHandler on a task pool set up from the "listener" registry entry. run() empties the
 * queue, then waits on the queue's monitor while it is empty. stop() sets the flag, stops the pool
 * and notifies that monitor to end the loop. The most recently built dispatcher is also published
 * statically, so other code can submit work through addTask.
 */
package com.sydalia.infra.communication.core.server;

import com.sydalia.shared.exception.PssInternalException;
import com.sydalia.shared.util.taskpools.TaskPoolFactory;
import com.sydalia.shared.util.taskpools.TaskPoolInterface;

import java.net.Socket;

public class ListenerClientsDispatcher implements Runnable {
	private static volatile ListenerClientsDispatcher m_instance = null;
	private boolean m_stop = false;
	private ListenerClients m_queue;
	private TaskPoolInterface m_pool;
	private String m_product;
	
	public ListenerClientsDispatcher(String product, ListenerClients queue) throws PssInternalException {
		m_queue = queue;
		m_product = product;
		
		m_pool = new TaskPoolFactory("IN").loadFromRegistry("listener");		
		m_pool.start();
		
		// Constructing a second dispatcher replaces the one addTask uses.
		m_instance = this;
	}

	public static boolean addTask(Runnable task) throws PssInternalException {
		ListenerClientsDispatcher dispatcher = m_instance;
		
		// Returns false instead of throwing when no dispatcher exists or it is stopping, so the
		// caller can handle the task itself.
		if (dispatcher == null || dispatcher.m_stop)
			return false;
		
		dispatcher.m_pool.addTask(task);
		
		return true;
	}
	
	public void stop() {
		m_stop = true;
		// The pool is stopped first; the notify then wakes run() so it can see m_stop and exit.
		m_pool.stop(1000);
		synchronized(m_queue) {
			m_queue.notifyAll();
		}
	}
	
	public void run() {
		while(m_stop == false) {
			startHandlers();

			synchronized(m_queue) {
				try {
					// a client queued after startHandlers returned must not wait for the next one
					if (m_queue.isEmpty() && m_stop == false)
						m_queue.wait();
				} catch (InterruptedException e) {}
			}
			
		}
	}

	private void startHandlers() {
		while(true) {
			// getClient returning null is taken as an empty queue.
			Socket client = m_queue.getClient();
			
			if (client == null)
				return;
			
			RequestHandler handler = new RequestHandler(m_product,client);
			
			try {
				m_pool.addTask(handler);
			}
			catch (Throwable e) {
				// If the pool rejects the task, the handler is still given the error so the client
				// is dealt with rather than dropped silently.
				handler.handleError(e);
			}	
		}
		
	}
}
