/*
 * Holds a server's OS description as an XML element and exposes typed readers for its child
 * elements. The element is either passed in directly or fetched by invoke through an in-get-os
 * request to the server's listener. The readers and fillDbServer need that element, so with the
 * name/port constructor invoke must run first. fillDbServer copies the flavor, type, version,
 * model, bit count, CPU count and core count onto a database server record.
 */
package com.sydalia.infra.setup.core.server;

import com.sydalia.infra.db.DbServer;
import com.sydalia.infra.setup.core.types.os.OsVersion;
import com.sydalia.infra.setup.core.types.os.flavors.FactoryOsFlavor;
import com.sydalia.infra.setup.core.types.os.flavors.OsFlavor;
import com.sydalia.infra.setup.core.types.os.types.FactoryOsType;
import com.sydalia.infra.setup.core.types.os.types.OsType;
import com.sydalia.shared.communication.ClientData;
import com.sydalia.shared.communication.ClientRequestor;
import com.sydalia.shared.exception.InfraException;
import com.sydalia.shared.exception.PssInternalException;
import com.sydalia.shared.util.xml.XmlBuilderTraced;

import org.jdom.Document;
import org.jdom.Element;

/**
 * retrieve os information for a given server
 */
public class GetOs
{
	private static final String GET_OS_MSG = "in-get-os";
	private String m_serverFullName;
	private int m_serverPort;
	private boolean m_installMode = false;
	private Element m_getOsResult;

	/**
	 * Wraps an answer that was already received, so invoke is not needed.
	 */
	public GetOs(Element xml)
	{
		m_getOsResult = xml;
	}

	public GetOs(String serverFullName, int port)
	{
		m_serverFullName = serverFullName;
		m_serverPort = port;
	}

	public void setInstallMode(boolean installMode)
	{
		m_installMode = installMode;
	}

	/**
	 * Sends an empty request element and parses the returned stream into the result. A parse
	 * failure is rethrown with error number 17653 and with the server and port as parameters.
	 */
	public void invoke() throws PssInternalException
	{
		Element request = new Element("request");
		ClientData data = new ClientData(new Document(request));
		ClientRequestor requestor = new ClientRequestor(GET_OS_MSG, m_serverFullName, m_serverPort);
		requestor.setInstallKeyMode(m_installMode);
		data = requestor.sendAndReceive(data);
		try
		{
			m_getOsResult = new XmlBuilderTraced(data.getReturnedInputStream()).getRoot();
		}
		catch (PssInternalException e)
		{
			InfraException setupException = new InfraException(e, "get-os failed");
			setupException.setErrorNumber(17653);
			setupException.setParameter("server", m_serverFullName);
			setupException.setParameter("port", m_serverPort);
			throw setupException;
		}
	}

	public Element getOsResult()
	{
		return m_getOsResult;
	}

	/**
	 * Flavor and type are looked up by the database name held in the flavor and os elements.
	 */
	public OsFlavor getOsFlavor() throws PssInternalException
	{
		return new FactoryOsFlavor().getByDbName(m_getOsResult.getChildText("flavor"));
	}

	public OsType getOsType() throws PssInternalException
	{
		return new FactoryOsType().getByDbName(m_getOsResult.getChildText("os"));
	}

	public OsVersion getOsVersion() throws PssInternalException
	{
		// The major part comes from the version element and the minor part from the release
		// element.
		String major = m_getOsResult.getChildText("version");
		String minor = m_getOsResult.getChildText("release");
		return new OsVersion(major, minor);
	}

	public String getOsHardwareModel()  throws PssInternalException
	{
		return m_getOsResult.getChildText("model");
	}

	/**
	 * getChildText gives null for a missing element, and parseInt then throws
	 * NumberFormatException, as it does for any non-integer text; getCpus and getCores behave the
	 * same way.
	 */
	public int getBits() throws PssInternalException
	{
		return Integer.parseInt(m_getOsResult.getChildText("bits"));
	}

	public String getLibcVersion()
	{
		return m_getOsResult.getChildText("libc-version");
	}

	public int getCpus() throws PssInternalException
	{
		return Integer.parseInt(m_getOsResult.getChildText("cpu"));
	}

	public int getCores() throws PssInternalException
	{
		return Integer.parseInt(m_getOsResult.getChildText("core"));
	}

	public void fillDbServer(DbServer dbServer) throws PssInternalException
	{
		dbServer.setOsFlavor(getOsFlavor());
		dbServer.setOsType(getOsType());
		dbServer.setOsVersion(getOsVersion());
		dbServer.setOsHardwareModel(getOsHardwareModel());
		dbServer.setBits(getBits());
		dbServer.setCpus(getCpus());
		dbServer.setCores(getCores());
	}
}
