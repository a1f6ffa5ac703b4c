/*
 * Builds the support data for one server in two calls to buildSupportFolder. The first call checks
 * that the server's agent answers and collects the data to gather into m_data. The second call
 * writes the support folder from that data. Between the two calls, handleCrossServers and
 * addCrossServerData can add to m_data, but only once a first stage has created it. The host name
 * is asked from the agent once and then cached.
 */
package com.sydalia.infra.supportfiles.core;

import com.sydalia.infra.db.DbServer;
import com.sydalia.infra.supportfiles.SupportLogger;
import com.sydalia.shared.communication.ClientData;
import com.sydalia.shared.communication.ClientRequestor;
import com.sydalia.shared.util.communication.CommunicationVerifier;
import com.sydalia.shared.exception.InfraException;
import com.sydalia.shared.exception.PssInternalException;
import com.sydalia.shared.util.streams.StringStream;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.util.Collection;

public class Server
{
	private DbServer	m_server;
	private ServerHandler	m_handler;
	private SupportType		m_supportType;
	private String			m_hostName	= null;
	private Data			m_data;

	public Server(DbServer server, ServerHandler handler, SupportType supportType)
	{
		m_server = server;
		m_handler = handler;
		m_supportType = supportType;
	}

	/**
	 * Asks the agent addressed by this server's id whether it answers. If it does not, throws an
	 * InfraException with error number 12101 and the server name.
	 */
	private void verifyServerUp() throws PssInternalException
	{
		boolean serverUp = new CommunicationVerifier().isAgentUp("/server_id/"
				+ m_server.getId());

		if (serverUp)
		{
			return;
		}

		InfraException e = new InfraException(null, "server " + m_server.getName() + " is down");

		e.setErrorNumber(12101);
		throw e;
	}

	/**
	 * The second-stage call relies on m_data from an earlier first-stage call on this object. A
	 * new first stage replaces m_data, dropping anything appended before.
	 */
	public void buildSupportFolder(String supportFolder, Mode mode, boolean firstStage) throws PssInternalException
	{
		if (firstStage)
		{
			SupportLogger.fine("creating zip for server " + m_server.getName() + "folder " + supportFolder);

			verifyServerUp();
			m_data = new Data();

			// FULL mode collects twice, once with EXPRESS as the configuration mode and once with
			// FULL, while realMode stays FULL in both. Any other mode collects once.
			if (mode.equals(Mode.FULL))
			{
				m_data.append(getRequiredData(Mode.EXPRESS, mode));
			}

			m_data.append(getRequiredData(mode, mode));
		}
		else
		{
			m_data.buildSupportFolder(this, supportFolder, m_handler);
		}
	}

	/**
	 * Both modes are passed unchanged to each of the four collectors. Their results are appended
	 * in a fixed order: installations, instances, logs, filters.
	 */
	private Data getRequiredData(Mode configurationMode, Mode realMode) throws PssInternalException
	{
		Data data = new Data();

		Installations installations = new Installations(this, configurationMode, realMode, m_supportType);
		data.append(installations.getRequiredData());

		Instances instances = new Instances(this, configurationMode, realMode, m_supportType);
		data.append(instances.getRequiredData());

		Logs logs = new Logs(this, configurationMode, realMode);
		data.append(logs.getRequiredData());

		Filters filters = new Filters(this, configurationMode, realMode);
		data.append(filters.getRequiredData());

		return data;
	}

	public DbServer getDbServer()
	{
		return m_server;
	}

	public String getHostName() throws PssInternalException
	{
		// Later calls return the cached value, including the server-name fallback stored after a
		// failed request.
		if (m_hostName != null)
		{
			return m_hostName;
		}

		try
		{
			// The request is sent with a fixed placeholder body; only the reply is read.
			InputStream dummyIn = new ByteArrayInputStream("dummy".getBytes("UTF-8"));

			ClientData data = new ClientData(dummyIn);
			ClientRequestor req = new ClientRequestor("in-get-hostname", "/server_id/" + m_server.getId());

			data = req.sendAndReceive(data);

			StringStream sin = new StringStream(data.getReturnedInputStream());
			m_hostName = sin.loadAllToString();
			// Strips trailing carriage returns and newlines, so "host\r\n" becomes "host".
			while (m_hostName.endsWith("\r") || m_hostName.endsWith("\n"))
			{
				m_hostName = m_hostName.substring(0, m_hostName.length() - 1);
			}
		}
		catch (Exception e)
		{
			// Failures of the request are logged, and the configured server name is used instead
			// of throwing.
			SupportLogger.warning(e, "cannot get hostname of (" + m_server.getName() + ")");
			m_hostName = m_server.getName();
		}

		return m_hostName;
	}

	public ServerHandler getServerHandler()
	{
		return m_handler;
	}

	public void handleCrossServers(Collection<ServerHandler> allServers) throws PssInternalException
	{
		// No-op when no first stage has built m_data.
		if(m_data != null)
		{
			m_data.handleCrossServers(allServers, m_server);
		}
		
	}
	
	public void addCrossServerData(Data data) throws PssInternalException
	{
		if(m_data != null)
		{
			m_data.append(data);
		}		
	}

}
