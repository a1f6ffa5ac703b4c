package com.sydalia.infra.setup.core.server;

import com.sydalia.infra.communication.core.client.SiteConfiguration;
import com.sydalia.infra.db.DbProxy;
import com.sydalia.infra.db.DbServer;
import com.sydalia.infra.setup.components.RegisteredProductInfrastructure;
import com.sydalia.shared.communication.ClientData;
import com.sydalia.shared.communication.ClientRequestor;
import com.sydalia.shared.exception.InfraException;
import com.sydalia.shared.exception.PssInternalException;
import com.sydalia.shared.util.xml.XmlAnswer;
import com.sydalia.shared.util.xml.XmlBuilderTraced;
import com.sydalia.shared.util.xml.XmlPrinter;

import java.io.ByteArrayInputStream;
import java.net.InetAddress;
import java.net.UnknownHostException;

import org.jdom.Document;
import org.jdom.Element;

public class I3FocalPointFile
{
	private String m_serverAlias;
	private String m_serverFullName;
	private int m_serverPort;
	private boolean m_relay;
	private DbProxy m_dbProxy;
	private boolean m_ipUsed = false;
	private String m_i3fpIp;
	private Integer m_portForRelay;

	public I3FocalPointFile(DbServer dbServer) throws PssInternalException
	{
		this(dbServer.getName(), dbServer.getFullName(), dbServer.getPort(), dbServer.getRelay(), dbServer.getProxy());
	}

	public I3FocalPointFile(ServerParameters parameters, DbProxy dbProxy) throws PssInternalException
	{
		this(parameters.getName(), parameters.getFullName(), parameters.getPort(true).intValue(),
			parameters.getUseRelay(true).booleanValue(), dbProxy);
	}

	public I3FocalPointFile(String alias, String fullName, int port, boolean relay, DbProxy dbProxy)
	{
		m_serverAlias = alias;
		m_serverFullName = fullName;
		m_serverPort = port;
		m_relay = relay;
		m_dbProxy = dbProxy;
	}

	/**
	 * create the file on the server and check if the connection to server is ok
	 * @throws PssInternalException
	 */
	public void updateFileOnServer() throws PssInternalException
	{
		sendI3fpFileToServer(false);
		if (!m_relay)
		{
			ServerCheck check = new ServerCheck(m_serverFullName, m_serverPort);
			if (!check.canConnectToI3fp())
			{
				sendI3fpFileToServer(true);
				check.verifyConnectToI3fp();
			}
		}
	}

	// Send i3fp file to server
	private void sendI3fpFileToServer(boolean useIp) throws PssInternalException
	{
		// Any failure is wrapped into one exception naming the server and port, from encoding and
		// sending the file to an error at any level of the returned XML answer.
		try
		{
			ByteArrayInputStream i3fpFileContent = new ByteArrayInputStream(generateI3fpFile(useIp).getBytes("UTF-8"));
			ClientData data = new ClientData(i3fpFileContent);
			ClientRequestor requestor = new ClientRequestor("in-update-i3fp", m_serverFullName, m_serverPort);
			requestor.setTimeout(30000);
			data = requestor.sendAndReceive(data);

			// Check returned XML for errors
			XmlBuilderTraced xmlBuilder = new XmlBuilderTraced(data.getReturnedInputStream());
			Document response = xmlBuilder.getDocument();
			XmlAnswer.checkNoErrorAllLevels(response.getRootElement());
		}
		catch (Exception e)
		{
			throw new InfraException(e, "Unable to send i3fp file to server " + m_serverFullName + " port " + m_serverPort);
		}
	}

	// Generate an i3fp file.
	public String generateI3fpFile(boolean useIp) throws PssInternalException
	{
		SiteConfiguration siteConfiguration = new SiteConfiguration();
		siteConfiguration.setI3fpAddress(getI3FocalPointName(useIp));
		// The file carries the proxy's port, together with the address from getI3FocalPointName.
		// A relay reaches its focal point through 127.0.0.1 on the port set by setPortForRelay.
		int i3FocalPointPort = (m_relay && m_portForRelay != null) ? m_portForRelay.intValue() : m_dbProxy.getPort();
		siteConfiguration.setI3fpPort(i3FocalPointPort);
		siteConfiguration.setLocalName(m_serverAlias);
		// The server is looked up by proxy and alias. When it exists and the focal-point product
		// is installed on it, the file marks it as a focal point itself; otherwise the flag is
		// left at its default.
		DbServer dbServer = DbServer.loadByProxyAndName(m_dbProxy, m_serverAlias, false, false);
		if (dbServer != null && RegisteredProductInfrastructure.TYPE_FOCAL.isInstalled(dbServer, false))
		{
			siteConfiguration.setIsI3fp(true);
		}
		Element i3fpFile = siteConfiguration.toXml();
		return new XmlPrinter(i3fpFile).toString();
	}

	// Returns server name during generating i3fp file.
	private String getI3FocalPointName(boolean useIp) throws PssInternalException
	{
		if(m_relay)
		{
			return "127.0.0.1";
		}
		String i3FocalPointName;

		// With useIp the proxy host name is resolved here, and the address is recorded in m_ipUsed
		// and m_i3fpIp for getIpUsed and getI3fpIp. An unresolvable name throws.
		if (useIp)
		{
			try
			{
				i3FocalPointName = InetAddress.getByName(m_dbProxy.getFullName()).getHostAddress();
				m_ipUsed = true;
				m_i3fpIp = i3FocalPointName;
			}
			catch (UnknownHostException e)
			{
				throw new InfraException(e, "Unable to get i3 FocalPoint IP address.");
			}
		}
		else
		{
			i3FocalPointName = m_dbProxy.getFullName();
		}
		// A non-relay server must not be pointed at the loopback address, whether that address
		// came from resolving the proxy host or from the host name itself, so it is rejected.
		if (i3FocalPointName.equals("127.0.0.1"))
		{
			throw new InfraException(null, "invalid ip translation (127.0.0.1) for host " + m_dbProxy.getFullName());
		}
		return i3FocalPointName;
	}

	/**
	 * This has an effect only when relay is true; until it is called, relays also use the proxy's
	 * port.
	 */
	public void setPortForRelay(int port)
	{
		m_portForRelay = Integer.valueOf(port);
	}

	public boolean getIpUsed()
	{
		return m_ipUsed;
	}

	public String getI3fpIp()
	{
		return m_i3fpIp;
	}

	/**
	 * Returns the proxy's host name, which is the address written for non-relay servers when the
	 * IP fallback was not used.
	 */
	public String getI3fpHost() throws PssInternalException
	{
		return m_dbProxy.getFullName();
	}
}
