/*
 * Runs a thread that accepts TCP connections on a product's port and hands each socket to a shared
 * ListenerClients queue. The constructor already binds the server socket, so a busy port fails
 * construction rather than the thread. The first run() reuses that binding; any later run() binds
 * again. The accept loop wakes on a 5 s socket timeout to check the stop flag. Any error in the
 * loop is logged and retried after a pause. getProcessesData is a standalone netstat helper.
 */
package com.sydalia.infra.communication.core.server;

import com.sydalia.infra.communication.CommunicationLogger;
import com.sydalia.shared.communication.CommunicationException;
import com.sydalia.shared.communication.PortsData;
import com.sydalia.shared.exception.PssInternalException;
import com.sydalia.shared.util.time.EnhancedTime;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.InterruptedIOException;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketException;

public class Listener  extends Thread {
	private int m_port;
	private String m_product;
	private volatile boolean  m_stopListen = false;
	private ServerSocket m_listener;
	private ListenerClients m_queue;
	private CommunicationLogger m_logger;
	private boolean m_firstTime = true;

	public Listener(String product, int port, boolean daemon,CommunicationLogger logger, ListenerClients queue) throws PssInternalException {
		super("CommunicationListener("+product+")");
		m_port = port;
		m_product = product;
		m_logger = logger;
		m_queue = queue;
		this.setDaemon(daemon);
		
		try {
			// Binding here makes a port conflict surface as a CommunicationException to whoever
			// creates the listener.
			doListen();
		}
		catch (Exception e) {
			throw new CommunicationException("error starting listener",e);
		}
		
	}
	
	private void doListen() throws Exception {
		// Three bind attempts, each followed by a 3 s sleep. This includes the last one, so a port
		// that stays busy fails after about 9 s.
		int tryAmount = 3;
		
		while(true) {
			
			try {
				m_listener = new ServerSocket(m_port);
				break;
				
			}
			catch (Exception e) {
				 
				tryAmount--;
				EnhancedTime.sleep(1000 * 3); // wait a while before try again.
				if (tryAmount <= 0)
					throw new CommunicationException("error starting server on port " + m_port,e);
			}
			
			
		}
		
		// The bound port is read back from the socket, so with port 0 the port the OS picked is
		// the one passed to PortsData.
		int myPort = m_listener.getLocalPort();
		
		PortsData data = new PortsData(m_product);
		data.addProductPort(m_product, myPort);
		m_logger.logInfo("1000001", "starting listener", new Object[]{ m_product, new Integer(myPort) });
		
		try {
		    // Without this timeout, accept() would block until a client arrived and the stop flag
		    // would never be checked. A failure here is logged but not fatal.
		    m_listener.setSoTimeout(5000);
        } catch (SocketException e){
            m_logger.logWarning("1000008", "unable to set socket timeout",null, e);    
        }		
	}
	
	private void closeClient(Socket client) {
		try {client.close(); } catch (Throwable e) {}
		
	}
	
	private void acceptInternalWork() throws Throwable {
		Socket client = null;
		
		try {
	 		// A timed-out accept throws SocketTimeoutException, an InterruptedIOException. It is
	 		// swallowed so the loop just comes around with no client.
	 		client = m_listener.accept();
		} catch (InterruptedIOException e){}
		
		if (client!=null)
			try {
				m_queue.addClient(client);
			} catch (Throwable e) {closeClient(client);throw e;}
	}
	
	private void doAccept() {
		while(!m_stopListen){
			try {
				acceptInternalWork();
			} catch (Throwable e) {
				try {
					m_logger.logWarning("1000009","throwable in listener loop, continue to listen.", null,e);
					// The 1 s pause keeps a persistent failure from spinning the loop.
					EnhancedTime.sleep(1000);
				} catch (Throwable e2) {}
				
			}
		}
		
		try {
			m_listener.close();
		} catch (IOException e) {
			m_logger.logFine("Error stopping listener", e);
		}
	}

	public void run()  {
		try {
	    	// The constructor has already bound the socket, so only a restarted run() binds again.
	    	if (m_firstTime == true)
	    		m_firstTime = false;
	    	else
	    		doListen();
			
			doAccept();
		}
		catch (Throwable e) {
			m_logger.logSevere("1000003", "failure in listener - communication listener is down", null, e);
		}
		
	}
	
	/**
	 * The netstat lines (with owning process where the OS reports it) that mention the port, to
	 * tell who holds it when a bind fails. Never throws: a failure is returned as text.
	 */
	public static String getProcessesData(int port) {
		boolean windows = System.getProperty("os.name", "").toLowerCase().startsWith("windows");
		// Windows netstat shows the owning PID with -o; elsewhere -p asks for the process.
		String[] cmd = windows ? new String[] {"netstat", "-ano"} : new String[] {"netstat", "-anp"};
		StringBuilder data = new StringBuilder();
		try {
			Process process = new ProcessBuilder(cmd).redirectErrorStream(true).start();
			BufferedReader in = new BufferedReader(new InputStreamReader(process.getInputStream()));
			try {
				String line;
				while ((line = in.readLine()) != null) {
					if (line.matches(".*[:.]" + port + "\\s.*"))
						data.append(line).append('\n');
				}
			}
			finally {
				in.close();
			}
			process.waitFor();
		}
		catch (Exception e) {
			data.append("unable to get processes data: ").append(e);
		}
		return data.toString();
	}

	public void stopListen() {
		// The accept loop sees this flag after its current accept times out, so it stops within
		// about 5 s and then closes the server socket.
		m_stopListen  = true;
		synchronized (this) {
			notifyAll();	
		}
	}

}
