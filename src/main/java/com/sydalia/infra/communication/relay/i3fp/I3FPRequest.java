/*
 * Serves one announced request id by connecting two sockets and copying between them. It opens a
 * new connection to the remote server and sends REQUEST plus the id. It then connects to the local
 * I3FP server from SiteConfigParms and copies the remote HTTP request into it. After that it
 * copies the I3FP reply back to the remote side and closes both sockets. Any failure is logged and
 * both sockets are closed, and a socket never opened is still null, so closing it throws a
 * NullPointerException that terminateSocket swallows.
 */
package com.sydalia.infra.communication.relay.i3fp;

import com.sydalia.infra.communication.core.server.HttpInputStream;
import com.sydalia.infra.communication.relay.RelayLogger;
import com.sydalia.infra.communication.relay.RelayParameters;
import com.sydalia.shared.communication.CommunicationException;
import com.sydalia.shared.communication.SiteConfigParms;
import com.sydalia.shared.exception.InfraException;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.ConnectException;
import java.net.Socket;

public class I3FPRequest extends Thread
{
	private Socket toRemote = null;
	private Socket toI3FP = null;
	private String id;
	private String m_host;
	private int m_port;

	public I3FPRequest(String host, int port, String theId)
	{
		m_host = host;
		m_port = port;
		id = theId;
		RelayLogger.fine("server starter for id " + id);
	}

	public void run()
	{
		try
		{
			doWork();          
		}
		catch (Exception e)
		{
			RelayLogger.warning(1000050,null, e);
			terminateSocket(toRemote);
			terminateSocket(toI3FP);
		}
	}

	private void terminateSocket(Socket s)
	{
		try
		{
			s.close();
		}
		catch (Exception e2)
		{
		}
	}

	/**
	 * The remote connection must exist first, because the routing step reads the request from
	 * toRemote.
	 */
	private void doWork() throws Exception
	{
		openConnectionToRemoteServer();
		localRouteToI3FP();		
	}
	
	private void openConnectionToRemoteServer() throws IOException
	{
		toRemote = new Socket(m_host,m_port);
		OutputStream out = toRemote.getOutputStream();
    out.write(RelayParameters.HTTP_SIGN.getBytes("UTF-8"));
		out.write(RelayParameters.REQUEST_SIGN.getBytes("UTF-8"));			
		// The message is HTTP_SIGN, then "REQUEST" with the id appended (e.g. "REQUESTabc"), then
		// a blank line.
		out.write(id.getBytes("UTF-8"));			
    out.write(RelayParameters.DOUBLE_CRLF.getBytes("UTF-8"));			
    out.flush();
    RelayLogger.fine("server starter connection opened");
	}

	private void localRouteToI3FP() throws CommunicationException, IOException, InfraException
	{
        RelayLogger.fine("routing data");
        SiteConfigParms parms = new SiteConfigParms();
		try
		{
            toI3FP = new Socket(parms.getI3FPServerAddress(),parms.getI3FPServerPort());
		}			
		catch (ConnectException e)
		{
			// Only a refused or failed connect is turned into an InfraException. Other I/O errors
			// propagate unchanged.
			throw new InfraException(null,"cannot connect to i3fp host(" + parms.getI3FPServerAddress() + ") port(" + parms.getI3FPServerPort() + ")");
		}		
		RelayLogger.fine("routing data to i3fp");		
		// The request is copied in full before the reply copy begins, so both directions run one
		// after the other on this thread.
		moveToI3FP(toRemote.getInputStream(),toI3FP.getOutputStream());
		RelayLogger.fine("routing data from i3fp");				
		moveAll(toI3FP.getInputStream(),toRemote.getOutputStream());
		
		toI3FP.close();
		toRemote.close();
	}

	private void moveToI3FP(InputStream in, OutputStream out) throws IOException
	{
    HttpInputStream http = new HttpInputStream(in,null);			
		// The header text from HttpInputStream is written first, and the rest of the stream is
		// copied after it.
		out.write(http.getHttpHeader().getBytes("UTF-8"));
		
		moveAll(http,out);
	}
	
	private void moveAll(InputStream in, OutputStream out) throws IOException
	{
		// Only the n bytes returned by each read are written, and copying stops when read returns
		// -1.
		byte[] buffer = new byte[32000];
		int n;
		while ((n = in.read(buffer)) != -1)
			out.write(buffer,0,n);
	}

}
