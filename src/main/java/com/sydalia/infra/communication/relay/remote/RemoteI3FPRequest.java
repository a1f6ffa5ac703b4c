/*
 * Sorts one accepted socket by its first bytes and hands it on. If the first byte is G, the next
 * bytes must continue GET / HTTP/1.1 followed by seven more bytes. CONTROL there makes it a
 * control connection, which must also send a ping timeout line; anything else makes it a client
 * connection. Any other first byte sends the socket to the ordinary RequestHandler on its own
 * thread, with that byte already consumed. On a protocol error the trace is printed and the socket
 * closed.
 */
package com.sydalia.infra.communication.relay.remote;

import com.sydalia.infra.communication.core.server.RequestHandler;
import com.sydalia.infra.communication.relay.RelayLogger;
import com.sydalia.shared.exception.InfraException;
import com.sydalia.shared.exception.PssInternalException;

import java.io.IOException;
import java.io.InputStream;
import java.net.Socket;

/**
 *  RemoteI3FPRequest is the handler to the client, who arrives as a request connection
 */

public class RemoteI3FPRequest extends Thread
{
	private Socket client;
	
	public RemoteI3FPRequest(Socket theClient)
	{
		client = theClient;
	}
	
	public void run()
	{
		try
		{		
			if (isRelay() == false)
			{
				RelayLogger.fine("starting regular request handler");
				RequestHandler handler = new RequestHandler("IN",client);
				new Thread(handler).start();
			}
			else
			{
				if (readStartSign() == true)
				{
					RelayLogger.fine("creating request -> control");
					int timeout = readPingTimeout();
					new RemoteI3FPRequestControl(client,timeout);
				}
				else
				{
					RelayLogger.fine("creating request -> client");
					new RemoteI3FPRequestClient(client);
				}
			}
		}
		catch (PssInternalException e)
		{
			e.printMessageStackTrace();

			try { client.close(); } catch (IOException e2) {}
		}
	}

	private int readPingTimeout() throws PssInternalException
	{
		String timeout = "";
		try
		{
			InputStream in = client.getInputStream();
			for (;;)
			{
				int i = in.read();
				if (i == -1)
					throw new InfraException(null,"unexpected EOF while reading ping timeout");

				timeout += (char)i;
				if (timeout.endsWith("\r\n"))
					break;
			}
		}
		catch (IOException e)
		{
			throw new InfraException(e,"error reading ping timeout");
		}
			
		timeout = timeout.substring(0, timeout.indexOf("\r\n"));
		return(Integer.valueOf(timeout));
	}
	
	private boolean isRelay() throws PssInternalException
	{
		int firstCharI;
		try
		{
			firstCharI = client.getInputStream().read();
		}
		catch (IOException e)
		{
			throw new InfraException(e,"error getting socket input stream");
		}
		
		if (firstCharI == -1)
			throw new InfraException(null,"inmature EOF on relay header");
		
		char firstChar = (char) firstCharI;
		if (firstChar == 'G')
			return(true);
		
		return(false);
	}

	private boolean readStartSign() throws PssInternalException
	{
		StringBuffer buf = new StringBuffer();
		InputStream in;
		try
		{
			in = client.getInputStream();
		}
		catch (IOException e)
		{
			throw new InfraException(e,"not according to protocol");
		}
		
		// the leading 'G' was already consumed by isRelay
		int totalLen = "GET / HTTP/1.1\r\n".length() + "CONTROL".length() - 1;
		for (int i = 0; i < totalLen; ++i)
		{
			int read;
			try
			{
				read = in.read();
			}
			catch (IOException e)
			{
				throw new InfraException(e,"not according to protocol");
			}	
			if (read == -1)
			{
				throw new InfraException(null,"not according to protocol");
			}

			buf.append((char)read);
		}
				
		String got = buf.toString();
		
		RelayLogger.fine("remote got header:" + got);

		// The first 15 bytes must match the rest of the request line, and the last 7 decide the
		// role; only an exact CONTROL selects the control path.
		if (got.startsWith("GET / HTTP/1.1\r\n".substring(1)) == false)
			throw new InfraException(null,"not according to protocol");

		if (got.endsWith("CONTROL"))
			return(true);

		return(false);
	}
}
