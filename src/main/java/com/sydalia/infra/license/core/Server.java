/*
 * Holds one server's identity, hardware details and the proxy it belongs to; toLCServerData turns
 * those details into the license library's server record.
 */
package com.sydalia.infra.license.core;

import com.sydalia.shared.util.license.LCServerData;

public class Server
{
	private String m_serverName;
	private String m_platformOs;
	private String m_cpus;
	private String m_serverModel;

	private String m_proxyAlias;
	private int m_proxyId;

	/**
	 * Details default to empty strings so toLCServerData never receives nulls from this
	 * constructor. The proxy id stays 0.
	 */
	public Server(String serverName)
	{
		m_serverName = serverName;
		m_platformOs = "";
		m_cpus = "";
		m_serverModel = "";
		m_proxyAlias = "";
	}

	/**
	 * Values are stored exactly as given, so any null passed here reaches toLCServerData
	 * unchanged.
	 */
	public Server(String serverName, String platformFlavor, String platformOs, String cpus, String serverModel,
				  String proxyAlias, int proxyId)
	{
		m_serverName = serverName;
		m_platformOs = platformOs;
		m_cpus = cpus;
		m_serverModel = serverModel;
		m_proxyAlias = proxyAlias;
		m_proxyId = proxyId;
	}

	public String getServerName()
	{
		return m_serverName;
	}

	public LCServerData toLCServerData()
	{
		// The model goes before the CPU count here, unlike the field order, so keep this argument
		// order when editing.
		return new LCServerData(m_serverName, m_platformOs, m_serverModel, m_cpus);
	}

	public String getProxyAlias()
	{
		return m_proxyAlias;
	}

	public int getProxyId()
	{
		return m_proxyId;
	}
}
