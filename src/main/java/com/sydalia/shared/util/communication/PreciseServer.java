package com.sydalia.shared.util.communication;

import com.sydalia.infra.communication.CommunicationLogger;
import com.sydalia.infra.communication.core.server.Listener;
import com.sydalia.infra.communication.core.server.ListenerClients;
import com.sydalia.infra.communication.core.server.ListenerClientsDispatcher;
import com.sydalia.shared.util.exception.PssInternalException;

import java.util.Hashtable;
import java.util.Iterator;
import java.util.LinkedList;

/**
 * Run the server producttCode of the product. It is possible to run several
 * products from one main.
 */
public class PreciseServer 
{
	//	the servers of the products
	private static Hashtable<String, PreciseServer> m_servers = 
		new Hashtable<String, PreciseServer>();

	//	the server product code
	private String	m_productCode = null;

	// the listeners of the server
	private LinkedList<Listener>	m_listeners = null;

	// is this server is a daemon?
	private boolean	m_daemon = false;
	
	// the logger of the server
	private CommunicationLogger	m_logger = null;
	
	private ListenerClientsDispatcher m_dispatcher = null;

	/**
	 * @param product product code attached to server
	 */
	public PreciseServer(String product) throws CommunicationException
	{
		m_productCode = product;
		// This must pass before the code is used as a table key, since Hashtable rejects a null
		// key. Only the first instance per product is kept in m_servers. Later instances must call
		// attach to share its listeners and dispatcher.
		checkProduct(); // throws exception
		
		// save server of product in hash if it's the first time we're here
		if (m_servers.containsKey(m_productCode) == false)
			m_servers.put(m_productCode, this);
		
		if (m_logger == null)
			m_logger = new CommunicationLogger(m_productCode);
	}


	/**
	 * Attach to the server registered for this object's product code
	 */
	public void attach() throws CommunicationException
	{
		PreciseServer server = (PreciseServer)m_servers.get(m_productCode);
		if (server == null)
		{
			throw new CommunicationException("server for product(" + m_productCode +
				") not found");
		}

		// copy settings of the server record
		m_daemon		= server.m_daemon;
		// References are shared, not copied, so an attached object stops the same listener objects
		// the registered server started.
		m_listeners 	= server.m_listeners;
		m_logger		= server.m_logger;
		m_dispatcher   	= server.m_dispatcher;
	}
	

	/**
	 * Start the server as a daemon.
	 */
	public void startAsDaemon()
	{
		m_daemon = true;
	}
	
	
	/**
	 * Start the listeners (on alld of product's ports)
	 */
	public void startListeners() throws CommunicationException
	{
		// make sure we're attached to some server
		checkProduct(); 
		
		// get product ports
		LinkedList<Integer> ports = null;
		try
		{
			// Ports come from this process's registration or, if there is none, from the
			// configured ports file.
			PortsData portsData = new PortsData(m_productCode);
			ports 				= portsData.getPorts();
		}
		catch(CommunicationException e)
		{
			// log the error and exit
			m_logger.logSevere("1000003", 
				"cannot load ports file for product", null, e);
			throw e;
		}

		// start the socket listeners
		try
		{
			startSocketListeners(ports, m_productCode);		
		}
		catch(Exception e)
		{
			throw new CommunicationException("error in listener", e);
		}
	}
	
	
	/**
	 * Start the socket listeners listening at all the ports and dispatchers,
	 * responsible for dispatching request to listener's associated tasks.
	 * @param ports ports to listeners to
	 * @param product product code
	 */
	private void startSocketListeners(LinkedList<Integer> ports, String product)
		throws PssInternalException
	{
		if (ports == null)
		{
			CommunicationException e = new CommunicationException("internal error - ports is null");
			m_logger.logSevere("1000003", "internal error", null, e);
			throw e;
		}
		
		ListenerClients queue = new ListenerClients();
		m_dispatcher = new ListenerClientsDispatcher(m_productCode, queue);
		Thread dispatherThread = new Thread(m_dispatcher, "CommunicationDispatcher(" + m_productCode + ")");
		// The dispatcher thread is a daemon, so it alone does not keep the JVM running. It is
		// started before the listeners that feed its queue.
		dispatherThread.setDaemon(true);
		dispatherThread.start();
		
		// create a listener of each port.
		m_listeners = new LinkedList<Listener>();
		// Changing this list is safe because getPorts returned a copy. With no ports, a single
		// listener is created on port 0.
		if (ports.size() == 0) // if no ports are registered then register the 0 port
			ports.add(new Integer(0));
		
		boolean started = false;
		try
		{
			for (Integer chosenPort : ports)
			{
				Listener listener = new Listener(m_productCode, (int)chosenPort.intValue(),
						m_daemon, m_logger, queue);
				m_listeners.add(listener);
				listener.start();
			}
			started = true;
		}
		finally
		{
			if (!started)
			{
				for (Listener listener : m_listeners)
					listener.stopListen();
				m_listeners = null;
				m_dispatcher.stop();
			}
		}
	}
	
	/**
	 * Check that the product attached to this PSserver. If not then throws
	 * exception.
	 */
	private void checkProduct() throws CommunicationException
	{
		if (m_productCode == null)
		{
			throw new CommunicationException("product code is null." +
					" must attach to product before running this method");
		}
	}
	
	/**
	 * Stop all server's current listeners
	 */
	public void stopListeners() throws CommunicationException
	{
		checkProduct();
		
		if (m_listeners == null)
			throw new CommunicationException("listeners not found, maybe listener was not started?");
		
		// stop each listener
		Listener listener = null;
		Iterator<Listener> listeners = m_listeners.iterator();
		while(listeners.hasNext())
		{
			listener = listeners.next();
			listener.stopListen();	
		}
		
		m_listeners = null;
		// Listeners are stopped before the dispatcher that reads their shared queue. After that,
		// the product's port file and registration are removed.
		m_dispatcher.stop();
		
		PortsData portsData = new PortsData(m_productCode);
		portsData.removeProduct();
	}
	
	/**
	 * @return anyone of the currently registered products.
	 */
	public static String getAnyRegisteredProduct()
	{
		// Hashtable order is unspecified, so any registered product may be returned. Returns null
		// when none is registered.
		Iterator<String> servers = m_servers.keySet().iterator();
		String product = null;
		
		if (servers.hasNext())
			product = (String)servers.next();
		
		return product;
	}
}
