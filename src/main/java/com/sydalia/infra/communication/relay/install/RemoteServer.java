/*
 * Moves a remote server into or out of relay mode by sending it a relay install or rollback
 * request on its own host and port. Installing then starts a local I3FPRelay for that host and
 * port, waits up to five minutes for the server's listener to answer, and pings it with
 * in-ping-i3fp until the reply reports success. Rollback stops that relay and waits for the
 * listener only. No registry change is made before the request, unlike the proxy path.
 */
package com.sydalia.infra.communication.relay.install;

import com.sydalia.infra.communication.relay.RelayLogger;
import com.sydalia.infra.communication.relay.i3fp.I3FPRelay;
import com.sydalia.infra.db.DbServer;
import com.sydalia.shared.communication.ClientData;
import com.sydalia.shared.communication.ClientRequestor;
import com.sydalia.shared.communication.CommunicationConnectException;
import com.sydalia.shared.communication.Verifier;
import com.sydalia.shared.exception.InfraException;
import com.sydalia.shared.exception.PssInternalException;
import com.sydalia.shared.util.streams.EnhancedInputStream;
import com.sydalia.shared.util.string.EnhancedString;
import com.sydalia.shared.util.time.EnhancedTime;

import java.io.ByteArrayInputStream;

/**
 * update remote server to relay configuration
 */

public class RemoteServer
{
	/**
	 * Supplies the host, port and name used in every request and error message.
	 */
	private DbServer m_server;
	
	public RemoteServer(DbServer server) throws PssInternalException
	{
		m_server    = server;
	}

	public void updateToRelay() throws PssInternalException
	{
		// If the switch request cannot connect, the exception stops everything after it, so no
		// relay is started.
		sendRequestToSwitch("in-relay-install");
		new I3FPRelay(m_server.getFullName(),m_server.getPort()).start();		
		tryToConnectToServer ("install");		
		checkServerCanGetToI3FP();
	}

	public void rollbackRelay() throws PssInternalException 
	{
		sendRequestToSwitch("in-relay-rollback");
		I3FPRelay.stopServer(m_server.getFullName());
		tryToConnectToServer ("rollback");		
	}
	
	/**
	 * Three attempts 5 seconds apart: at most two sleeps, about 10 seconds, before the last
	 * InfraException is rethrown.
	 */
	private void checkServerCanGetToI3FP() throws PssInternalException
	{
		// try 3 times with 5 seconds delay
		int maxTry = 3;
		int currTry = 1;
		while (true)
		{
			try
			{
				checkServerCanGetToI3FPOnce();
				return;
			}
			catch (InfraException e)
			{
				if (currTry >= maxTry)
					throw e;

				EnhancedTime.sleep(5000);
				++currTry;
			}
		}
	}

	private void checkServerCanGetToI3FPOnce() throws PssInternalException
	{
		String result;
		
		try
		{
			ClientData cd = null;
			ClientRequestor cr = null;

			// Pings the server itself with code in-ping-i3fp and a dummy body, then reads the full
			// reply as text.
			cd = new ClientData(new ByteArrayInputStream("dummy".getBytes("UTF-8")));

			cr = new ClientRequestor("in-ping-i3fp",m_server.getFullName(),m_server.getPort());
			cd = cr.sendAndReceive(cd);
			result = new EnhancedInputStream(cd.getReturnedInputStream()).loadToString();

		}
		catch (Exception e)
		{
			throw new InfraException(e,"error trying to findout if server can get to i3 FocalPoint");
		}
		
		RelayLogger.fine("result from ping i3fp is: (" + result + ")");

		String success = "success";
		// Passes when the reply contains success as written or as returned by
		// EnhancedString.upper; otherwise the InfraException is caught by the retry loop.
		if (result.indexOf(success) == -1 && result.indexOf(EnhancedString.upper(success)) == -1)
			throw new InfraException(null,"server (" + m_server.getName() + ") cannot connect to i3 FocalPoint");
	}
	
	private void tryToConnectToServer(String operation) throws PssInternalException
	{
		// Same 5-second polling for up to 5 minutes as the proxy path, sleeping before each check.
		long untilTime = System.currentTimeMillis() + 5 * 60 * 1000; // 5 minutes 
		while (System.currentTimeMillis() < untilTime)
		{
			EnhancedTime.sleep(5000);
			if (new Verifier().isListenerUp(m_server.getFullName(), m_server.getPort()))
				return;
		}

		throw new InfraException(null,"relay " + operation + " on server (" + m_server.getName() + ") failed, listener did not start");
	}

	private void sendRequestToSwitch(String switchMessageCode) throws PssInternalException
	{
		try
		{
			ClientData cd;
			ClientRequestor cr;

			cd = new ClientData(new ByteArrayInputStream("dummy".getBytes("UTF-8")));
			cr = new ClientRequestor(switchMessageCode, m_server.getFullName(), m_server.getPort());
			cd = cr.sendAndReceive(cd);
			new
				EnhancedInputStream(cd.getReturnedInputStream()).copyTo(null);

		}
		catch (Exception e)
		{

			// Only a connect error escapes as InfraException; any other failure is logged and the
			// install or rollback continues.
			if (CommunicationConnectException.isConnectError(e))
				throw new InfraException(e, "cannot connect to server (" + m_server.getFullName() + ")");

			// This exception for the switch request may fail
			// since we stop the listener that received this switch request
			RelayLogger.fine("This exception might happen since we stop the listener", e);
		}
	}	
	
}
