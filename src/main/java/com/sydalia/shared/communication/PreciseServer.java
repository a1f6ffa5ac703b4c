/*
 * Runs the network listeners for one product code. Construction registers the first server for
 * each product in a static table, and attach copies the listener state of that registered
 * instance. startListeners reads the ports through PortsData, starts one dispatcher thread and one
 * Listener per port sharing a client queue, then (unless this is infra) asks the infra listener to
 * refresh its port data. stopListeners stops them and removes the product's port record.
 * startAsDaemon affects only listeners started after it.
 */
package com.sydalia.shared.communication;

import com.sydalia.infra.communication.CommunicationLogger;
import com.sydalia.infra.communication.core.server.Listener;
import com.sydalia.infra.communication.core.server.ListenerClients;
import com.sydalia.infra.communication.core.server.ListenerClientsDispatcher;
import com.sydalia.shared.exception.PssInternalException;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.LinkedList;

public class PreciseServer 
{
	/**
	 * Maps product code to the first instance built for it. Later instances for the same product
	 * are not registered, and entries are never removed here.
	 */
	private static Hashtable<String,PreciseServer> m_servers = new Hashtable<String,PreciseServer>();
	private String m_productCode;
    private LinkedList<Listener> m_listeners = null;
    private boolean m_daemon = false;
    private CommunicationLogger m_logger = null;
    private ListenerClientsDispatcher m_dispatcher = null;
    
    public PreciseServer(String product) throws CommunicationException
    {
    	m_productCode = product;
		checkProduct();
		if (!m_servers.containsKey(m_productCode)) // register product server
			m_servers.put(m_productCode,this);
		// Always null in a fresh instance, so every construction creates its own logger.
		if (m_logger == null)
		{	
			m_logger= new CommunicationLogger(m_productCode);
		}
    }
    
    /**
     * Copies the current field references of the registered instance. Called before that instance
     * starts listeners, it copies nulls. Fields are reassigned rather than mutated, so later
     * starts or stops on either instance are not seen by the other.
     */
    public void attach() throws CommunicationException
    {
    	PreciseServer  server = m_servers.get(m_productCode);
    	if (server == null)
    		throw new CommunicationException("server for product("+m_productCode+") not found");
    	m_daemon = server.m_daemon;
    	m_listeners = server.m_listeners;
    	m_logger = server.m_logger;
    	m_dispatcher = server.m_dispatcher;
    }
    
	public void startAsDaemon()
	{
		m_daemon = true;
	}
    
    public void startListeners() throws CommunicationException
    {
    	checkProduct();
    	// get ports
		LinkedList<Integer> ports;
		try
		{
			// getPorts returns a copy, so adding port 0 below never touches the shared table.
			ports = new PortsData(m_productCode).getPorts();
		}
		catch(CommunicationException e)
		{	
			m_logger.logSevere("1000003","cannot load ports file for product",null,e);
			throw e;
		}
		// start listeners
		try
		{
			startSocketListeners(ports,m_productCode);
		}
		catch(Exception e)
		{
			// Any failure, including the PssInternalException from startSocketListeners, is
			// wrapped here.
			throw new CommunicationException("error in listener",e);
		}
    }

    private void startSocketListeners(LinkedList<Integer> ports, String product)
			throws PssInternalException
	{
		if(ports == null)
		{
			CommunicationException e = new CommunicationException("internal error - ports is null");
			m_logger.logSevere("1000003","internal error",null,e);
			throw e;
		}
		// create client queue for all the listeners of this product
		ListenerClients queue = new ListenerClients();
		// create a clients dispatcher which process the clients entry in the queue
		m_dispatcher = new ListenerClientsDispatcher(m_productCode,queue);
		Thread dispatherThread = new Thread(m_dispatcher, "CommunicationDispatcher("+m_productCode+")");
		dispatherThread.setDaemon(true); // as daemon thread when the java process ends for any reason its also ends
		dispatherThread.start();
		// create listeners	
		m_listeners = new LinkedList<Listener>();
		// An empty list becomes [0] so one listener is still created.
		if (ports.size() == 0)
			ports.add(0); 
		// started stays false if any Listener fails to build or start. The finally then stops the
		// listeners already started, clears the list and stops the dispatcher before the exception
		// propagates.
		boolean started = false;
		try
		{
			for( Integer port : ports) 
			{
				Listener listener = new Listener(m_productCode, port, m_daemon,m_logger,queue);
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
		// Reached only after every listener started.
		refreshInfraPorts();
	}
    
    private void refreshInfraPorts()
	{
		// in case running other product than infra, notify the infra to
		// refresh the ports data 
		if (m_productCode.equals(CommunicationConsts.PRODUCTCODE_INFRA))
			return;
		try
		{
			// The infra port comes from this process's table or from infra's port file. Any
			// failure is logged at fine level and ignored.
			int port = new PortsData().getProductPort(CommunicationConsts.PRODUCTCODE_INFRA);
			sendRefresh("127.0.0.1", port);
		}
		catch(CommunicationException e)
		{
			// unable to refresh data
			m_logger.logFine(null,null,"unable to refresh ports data of main listener",e);
		}
	}

    private void sendRefresh(String host, int port) throws CommunicationException
	{
		try
		{
			// The request body is the product code as UTF-8, sent as "in-refresh-ports" to the
			// loopback address; the returned XML is discarded.
			InputStream in = new ByteArrayInputStream(m_productCode.getBytes("UTF-8"));
			ClientRequestor requestor = new ClientRequestor("in-refresh-ports",host,port);
			ClientData data = new ClientData(in);
			data = requestor.sendAndReceive(data);
			data.getReturnedXml();
		}
		catch(Exception e)
		{
			//  unable to send the refresh request to main listener
			throw new CommunicationException("error in send refresh message to infra listener",e);			
		}
	}
    
	private void checkProduct() throws CommunicationException
    {
    	// The only constructor sets the code, so this fails only for an instance built with null.
    	if (m_productCode == null)
    	{
    		throw new CommunicationException("product code is null. must attach to product before running this method");
    	}
    }
    
    public void stopListeners() throws CommunicationException
    {
    	checkProduct();
    	// Requires a successful startListeners on this instance, or an attach that copied started
    	// listeners.
    	if (m_listeners == null)
    	{
    		throw new CommunicationException("listeners not found, maybe listener was not started?");
    	}
		Iterator<Listener> listeners = m_listeners.iterator();
		while ( listeners.hasNext() ) 
		{
			Listener listener = listeners.next();
			listener.stopListen();
			m_logger.logInfo("1000002","stopping listener",new Object[]{m_productCode});
		}
		m_listeners = null;

		// m_dispatcher was set by startSocketListeners. The port file and table entry are then
		// removed through a new PortsData.
		m_dispatcher.stop();
    	PortsData ports = new PortsData(m_productCode);
    	ports.removeProduct();
    }
    
    // find a product (one) running with PreciseServer object
    public static String getAnyRegisteredProduct()
    {
    	// Hashtable key order is unspecified, so with several products the one returned is
    	// arbitrary; null when none is registered.
    	Iterator<String> servers = m_servers.keySet().iterator();
    	if (servers.hasNext())
    	{
    		return servers.next();
    	}
    	return null;
    }
}
