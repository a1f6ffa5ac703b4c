/*
 * Serves one client connection by pairing it with an answer socket from the i3fp side and piping
 * bytes between the two. routeData first asks RemoteI3FPRequestControl for a connection under a
 * new id, then polls RemoteI3FPRequestClient until a socket registered under that id appears. It
 * then copies the client's HTTP request into that socket and copies the response back. Both
 * sockets are closed in finally, whatever the outcome.
 */
package com.sydalia.infra.communication.relay.remote;

import com.sydalia.infra.communication.core.server.HttpInputStream;
import com.sydalia.infra.communication.relay.RelayLogger;
import com.sydalia.shared.exception.InfraException;
import com.sydalia.shared.exception.PssInternalException;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;

/**
 *  RemoteClientRequest is the client request relay handler - one for each request
 */

public class RemoteClientRequest extends Thread
{
	private Socket client;
	private Socket answer;
	
	public RemoteClientRequest(Socket theClient)
	{
		client = theClient;
	}
	
	public void run()
	{
		try
		{	
			routeData();
		}
		catch (PssInternalException e)
		{
			RelayLogger.warning (1000056, null,e);
		}
		finally
		{
			terminateSocket(client);
			terminateSocket(answer);
		}
	}

	private void terminateSocket(Socket s)
	{
		try { s.close(); } catch (Exception e2) {}
	}
		
	private void routeData() throws PssInternalException
	{
// 1. 	request a relay connection and wait until the i3fp answer socket arrives
		waitForAnswer();
		
// 2. 	copy data from client stream to the i3fp (answer) socket
		routeClientToI3FP(answer);
		
// 3. 	copy data from the i3fp (answer) socket to the client stream
		routeI3FPToClient(answer);
	}

	private void waitForAnswer() throws PssInternalException
	{
		// The id joins the client hash code and the current time as decimal text, so hash 42 at
		// time 1000 gives 421000; the answer socket is looked up under this key.
		String id = String.valueOf(client.hashCode()) + String.valueOf(System.currentTimeMillis());
		
		RelayLogger.fine("relay request - request connection: " + id);
		RemoteI3FPRequestControl.requestConnection(id);
		
		long start = System.currentTimeMillis(); 
		
		while (true)
		{
			RelayLogger.fine("relay request - getting id: " + id);
			answer = RemoteI3FPRequestClient.get(id);
			if (answer != null)
				break;
		
			RelayLogger.fine("relay request - id not found: " + id);
			
			// wait (but with timeout)
			long diff = System.currentTimeMillis() - start;
			// Gives up once more than 30 seconds have passed, but the check runs only after a
			// lookup and each wait lasts up to 5 seconds, so a request can take about 35 seconds
			// to fail.
			if (diff > 30000)
				throw new InfraException(null,"did not get i3fp answer within timeout");	
				
			RelayLogger.fine("relay request wait for answer: " + id);
			RemoteI3FPRequestClient.waitForAnswer(5000);
		}			
	}

	private void routeClientToI3FP(Socket i3socket) throws PssInternalException
	{
		byte[] buf = new byte[1000];
		try
		{
			HttpInputStream in = new HttpInputStream(client.getInputStream(),null);
			OutputStream out = i3socket.getOutputStream();
			// The header as returned by getHttpHeader is written first, then whatever the stream
			// still yields is copied in chunks of up to 1000 bytes until EOF.
			out.write(in.getHttpHeader().getBytes("UTF-8"));

			int n;
			while ((n = in.read(buf)) != -1)
				out.write(buf, 0, n);
			out.flush();
		}
		catch (IOException e)
		{
			throw new InfraException(e,"error routing data from client to i3fp");
		}
		RelayLogger.fine("request handler - client data transferred");
	}

	private void routeI3FPToClient(Socket i3socket) throws PssInternalException
	{
		byte[] buf = new byte[1000];
		try
		{
			InputStream in = i3socket.getInputStream();
			OutputStream out = client.getOutputStream();

			int n;
			// Copies until the i3fp side closes its end, so the response length never has to be
			// known in advance.
			while ((n = in.read(buf)) != -1)
				out.write(buf, 0, n);
			out.flush();
		}
		catch (IOException e)
		{
			throw new InfraException(e,"error routing data from i3fp to client");
		}
		RelayLogger.fine("request handler - i3fp data transferred");
	}
}
