/*
 * Starts the inbound side of the relay on the port configured for IN in listener_ports.xml. The
 * constructor reads that port, records it in port_IN.xml and parses it. On an i3fp machine,
 * startRemoteController starts a RelayListenerClientsDispatcher thread and a core Listener that
 * share one ListenerClients queue. On any other machine it starts a RelayListener on the same
 * port.
 */
package com.sydalia.infra.communication.relay.remote;

import com.sydalia.infra.communication.CommunicationLogger;
import com.sydalia.infra.communication.core.server.Listener;
import com.sydalia.infra.communication.core.server.ListenerClients;
import com.sydalia.infra.communication.relay.RelayLogger;
import com.sydalia.infra.setup.components.types.ProductCodeInfrastructure;
import com.sydalia.shared.communication.CommunicationConsts;
import com.sydalia.shared.communication.SiteConfigParms;
import com.sydalia.shared.util.xml.XmlBuilder;

import java.io.File;
import java.io.FileOutputStream;
import java.util.LinkedList;

import org.jdom.Document;

/**
 * Starts the relay listener, or the regular listener with a dispatcher on the i3fp machine
 */

public class RemoteController
{
	private int m_serverPort; 
	private LinkedList<Listener> m_listeners = null;
	private boolean m_daemon = false;
	private CommunicationLogger m_logger = null;
	private RelayListenerClientsDispatcher m_dispatcher = null;


	private void createPortFile (String port)
	{
		try
		{
			FileOutputStream fout = new FileOutputStream(
				CommunicationConsts.PATH_CONFIG + File.separator + "port_IN.xml");
			// For port 8080 this writes IN, port 8080 and pid 0 as XML, each element on its own
			// line; a failure to write is only logged.
			String data = "<IN>\n<port>" + port + "</port>\n<pid>" + 0 + "</pid>\n</IN>\n";
			fout.write(data.getBytes("UTF-8"));
			fout.close(); 
		}
		catch (Exception e)
		{
			RelayLogger.warning (1000059,null,e);
		}	
	}
	
	public RemoteController() throws Exception
	{
		Document config = new XmlBuilder("./infra/listener/etc/listener_ports.xml").getDocument();
		// The port text is written before parseInt runs, so a non-numeric value still lands in
		// port_IN.xml before the constructor throws NumberFormatException.
		String port = config.getRootElement().getChild("ports").getChild("IN").getChildText("port");
		createPortFile(port);
		m_serverPort = Integer.parseInt(port);
	}

	public void startRemoteController() throws Exception
	{
		if (new SiteConfigParms().isI3fpMachine())
		{
			RelayLogger.config(1000071,new Object[] { "Relay is i3fp machine."});

			// The same queue object goes to both the dispatcher, which drains it, and the
			// Listener.
			ListenerClients queue = new ListenerClients();

			String productCode = new ProductCodeInfrastructure().getCode();
				
			// The logger is created only on the first call; later calls reuse it.
			if (m_logger == null)
				m_logger = new CommunicationLogger(productCode);

			// create the dispatcher and start it in a separate thread.
			
			m_dispatcher = new RelayListenerClientsDispatcher(productCode, queue);
			Thread dispatherThread = new Thread(m_dispatcher, "CommunicationDispatcher(" + productCode + ")");
			// m_daemon keeps its initial false in this class, so neither thread is a daemon
			// thread.
			dispatherThread.setDaemon(m_daemon);
			dispatherThread.start();
	
			// create and run the listener
			m_listeners = new LinkedList<Listener>();
			Listener listener = new Listener(productCode, m_serverPort, m_daemon, m_logger, queue);
			m_listeners.add(listener);
			listener.start();

		}
		else
		{
			RelayLogger.config(1000071,new Object[] { "Relay is not i3fp machine."});
			// RelayListener tries to bind the port up to 10 times, 5 seconds apart, before
			// failing, and then runs its own accept loop.
			new RelayListener(m_serverPort).start();
		}
	}
	
}
