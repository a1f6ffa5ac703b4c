/*
 * Keeps a control connection to one remote server and starts an I3FPRequest for each request id
 * the server announces on it. run() repeats doWork(), sleeping 15 seconds after each return or
 * failure, until stopWork() sets m_stop. The static table keyed by full server name lets
 * stopServer() reach a running relay by name. doWork() opens the socket, sends the control
 * greeting, then reads bytes until a blank line ends each message.
 */
package com.sydalia.infra.communication.relay.i3fp;

import com.sydalia.infra.communication.core.KeepAliveSetter;
import com.sydalia.infra.communication.relay.RelayLogger;
import com.sydalia.infra.communication.relay.RelayParameters;
import com.sydalia.infra.setup.components.RegisteredProductInfrastructure;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.util.Hashtable;

public class I3FPRelay extends Thread
{
	private String m_serverFullName;
	private int m_port;
	private Socket control;
	private volatile boolean m_stop = false;
	/**
	 * A relay is registered here as soon as it is constructed. A later relay with the same full
	 * name replaces the earlier entry.
	 */
	private static volatile Hashtable<String, I3FPRelay> m_servers = new Hashtable<String, I3FPRelay>();
	
	public I3FPRelay(String serverFullName,int port)
	{
		m_serverFullName = serverFullName;
		m_port = port;
		m_servers.put(m_serverFullName,this);
	}
	
	public void doWork() throws IOException
	{
		if (!initSocket())
			return ;
		
        InputStream in = control.getInputStream();
        String request = "";
        RelayLogger.info(1000053,new Object[] {m_serverFullName,new Integer(m_port)});        
		// m_stop is tested only between bytes, so a blocked read delays stopping until data
		// arrives or the socket fails.
		while (!m_stop)
		{			
			int read = in.read();
			if (read == -1)
			{
				throw (new IOException("unexpected EOF on socket. Socket will be closed, and reopened."));
			}
			request += (char)read;
			if (request.endsWith(RelayParameters.DOUBLE_CRLF))
			{
				// A message no longer than HTTP_SIGN (16 characters) is not handled and not
				// cleared, so it stays at the front of the next message.
				if (request.length() > RelayParameters.HTTP_SIGN.length())
				{
					handleRequest(request);			
					request = "";
				}
			}
		}
		control.close();
	}
	
	private void handleRequest(String request)
  {
    // firstEnd points just past the first CRLF, and the id runs from there to the next blank line.
    // For example, with "GET / HTTP/1.1\r\nabc\r\n\r\n" the CRLF is at 14, firstEnd is 16 and the
    // id is "abc". PING messages only keep the link alive and start nothing.
    int firstEnd = request.indexOf(RelayParameters.CRLF) + RelayParameters.CRLF.length();
    String id = request.substring(firstEnd, request.indexOf(RelayParameters.DOUBLE_CRLF, firstEnd));
    if (!id.equals(RelayParameters.PING))
      new I3FPRequest(m_serverFullName, m_port, id).start();
	}	
		
	/**
	 * A connect or keep-alive failure is logged and reported as false, so run() sleeps and
	 * retries. Write errors are thrown to run() instead.
	 */
	private boolean initSocket() throws IOException
	{
        try
		{
			control = new Socket(m_serverFullName, m_port);          
            KeepAliveSetter.setKeepAlive(control,RegisteredProductInfrastructure.PRODUCT_CODE.getCode());          
		}
		catch (Exception e)
		{
			RelayLogger.severe(1000054,new Object[] {m_serverFullName,new Integer(m_port)},e);
			return (false);
		}					        
    OutputStream out = control.getOutputStream();
    out.write(RelayParameters.HTTP_SIGN.getBytes("UTF-8"));
    out.write(RelayParameters.CONTROL_SIGN.getBytes("UTF-8"));
    // The greeting therefore looks like HTTP_SIGN followed by "CONTROL120\r\n" when the ping delay
    // is 120.
    out.write(String.valueOf(RelayParameters.pingDelay()).getBytes("UTF-8"));
		out.write(RelayParameters.CRLF.getBytes("UTF-8"));			
    out.flush();
    return (true);
	}
	
	public void run()
	{
		setName("Relay(" + m_serverFullName + ")");
		while (!m_stop)
		{
			try
			{
				doWork();          
			}
			catch (Throwable e)
			{
				RelayLogger.warning(1000050,null,e);
                try
                {
                    control.close();
                }
                catch (Exception e2)
                {                   
                }
			}
            try
			{
				Thread.sleep(15000);
			}
			catch (Exception e)
			{
			}
		}
		RelayLogger.info(1000061,new Object[]{m_serverFullName});          
	}

	
	public void stopWork()
	{
		m_stop = true;
	}
	
	private static I3FPRelay getRelayServer(String serverName)
	{
		if (m_servers == null)
			return null;
			
		I3FPRelay relay = m_servers.get(serverName);
		return (relay);
	}	
	
	/**
	 * Stopping only sets the flag, so the thread exits after its current read or 15-second sleep
	 * finishes.
	 */
	public static void stopServer(String serverFullName)
	{
		I3FPRelay i3fpRelay = getRelayServer(serverFullName);
		
		if (i3fpRelay != null)
			i3fpRelay.stopWork();
	}	
}
