package com.sydalia.infra.setup.core.server;

import com.sydalia.infra.communication.services.ListenerIdCheck;
import com.sydalia.infra.db.DbServer;
import com.sydalia.infra.setup.SetupLogger;
import com.sydalia.infra.setup.core.registry.SetupRegistrySettings;
import com.sydalia.shared.communication.ClientData;
import com.sydalia.shared.communication.ClientRequestor;
import com.sydalia.shared.communication.CommunicationConnectException;
import com.sydalia.shared.communication.Verifier;
import com.sydalia.shared.exception.InfraException;
import com.sydalia.shared.exception.PssInternalException;
import com.sydalia.shared.util.streams.EnhancedInputStream;
import com.sydalia.shared.util.time.EnhancedTime;

import java.io.ByteArrayInputStream;

/**
 * updates listener on the server to Java
 */
public class JavaListener
{
	private DbServer m_server;

	public JavaListener(int serverId) throws PssInternalException
	{
		m_server = DbServer.loadById(serverId, true);
	}

	/**
	 * updates the listener to java
	 * @throws PssInternalException
	 */
	public void updateToJava() throws PssInternalException
	{
		// The switch request goes first, then the method waits until the listener answers as Java,
		// because the switch takes time.
		sendRequestToSwitch("in-java-install");
		tryToConnectToServer(true);
	}

	/**
	 * rollbacks the listener from java
	 * @throws PssInternalException
	 */
	public void rollbackJava() throws PssInternalException
	{
		sendRequestToSwitch("in-java-rollback");
		tryToConnectToServer(false);
	}

	/**
	 * try to communicate with the listener on the server.
	 * switching the listener takes real time, this method waits and retry the ping for a configured
	 * amount of time
	 * @param requiredJava whether we want the listener to be java
	 * @throws PssInternalException is thrown if we didn't manage to connect to the listener, or connected and got an answer which is different from required
	 */
	private void tryToConnectToServer(boolean requiredJava) throws PssInternalException
	{
		// The registry setting is added to currentTimeMillis, so it is read as milliseconds.
		long untilTime = System.currentTimeMillis() + SetupRegistrySettings.getInstance().getSettingInt("convert-listener-script-timeout");
		Throwable error = null;
		while (System.currentTimeMillis() < untilTime)
		{
			// The sleep runs before every try, so the first check happens only after one second.
			EnhancedTime.sleep(1000L); // sleep one second between retries
			try
			{
				Verifier verifier = new Verifier();
				verifier.verifyListener(m_server.getFullName(), m_server.getPort());
				boolean isJava = new ListenerIdCheck(m_server.getFullName(), m_server.getPort()).isJava();
				// A listener that answers but is still the old type is retried until the deadline.
				// Only a matching type returns.
				if (isJava != requiredJava)
				{
					continue;
				}
				return;
			}
			catch (Exception e)
			{
				// Only the last exception is kept as the cause. It stays null if no attempt threw.
				error = e;
			}
		}
		String operation; 
		if (requiredJava)
		{
			operation = "install";
		}
		else
		{
			operation = "uninstall";
		}
		InfraException e = new InfraException(error, "java listener " + operation + " on server " + 
			"(" + m_server.getName() + ") failed, listener did not start");
		e.setErrorNumber(17560);
		e.setParameter("server", m_server.getName());
		throw e;
	}

	private void sendRequestToSwitch(String switchMessageCode) throws PssInternalException
	{
		try
		{
			ClientData cd = new ClientData(new ByteArrayInputStream("dummy".getBytes("UTF-8")));
			ClientRequestor cr = new ClientRequestor(switchMessageCode, m_server.getFullName(), m_server.getPort());
			cr.setTimeout(SetupRegistrySettings.getInstance().getSettingInt("convert-listener-request-timeout"));
			cd = cr.sendAndReceive(cd);
			// The answer is read through but not inspected.
			new EnhancedInputStream(cd.getReturnedInputStream()).copyTo(null);
		}
		catch (Exception e)
		{
			// Only a failure to connect is fatal. Other errors are logged and ignored, because the
			// listener may stop while answering; tryToConnectToServer then decides the outcome.
			if (CommunicationConnectException.isConnectError(e))
			{
				throw new InfraException(e, "cannot connect to server (" + m_server.getFullName() + ")");
			}
			SetupLogger.getLogger().fine("This exception might happen since we stop the listener", e);
		}
	}
}
