/*
 * Pairs a Server with one IP address string as a serializable value whose equality and hashing
 * cover both the server and the address.
 */
package com.sydalia.autodiscovery.topology;

import java.io.Serializable;

public class ServerIP implements Serializable
{
	private static final long serialVersionUID = 5440440331434838045L;
	private Server m_server;
	private String m_ip;
	
	/**
	 * The public constructor chains to this no-argument constructor before setting both fields.
	 */
	protected ServerIP()
	{
		
	}

    public ServerIP(Server server,String ipAddress)
    {
    	this();
        m_server = server;
        m_ip = ipAddress;
    }

    public String getIp()
	{
		return m_ip;
	}

	public void setIp(String ip)
	{
		this.m_ip = ip;
	}

	public Server getServer()
	{
		return m_server;
	}

	public void setServer(Server server)
	{
		this.m_server = server;
	}
	
	@Override
	public String toString() 
	{
		StringBuilder b = new StringBuilder();
		b.append("Server:").append(m_server).append(" Ip:").append(m_ip);
		return b.toString();
	}
	
	/**
	 * Hashes the server's main server name joined to the IP with an underscore, so the server must
	 * be non-null here; two entries with the same IP on servers sharing a main name get the same
	 * hash.
	 */
	@Override
	public int hashCode() 
	{
		StringBuilder b = new StringBuilder("");
		b.append(m_server.getMainServerName()).append("_").append(m_ip);
		return b.toString().hashCode();
	}
	
	@Override
	public boolean equals(Object obj) 
	{
		
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (getClass() != obj.getClass())
			return false;
		ServerIP other = (ServerIP) obj;
		if (m_ip == null) {
			if (other.m_ip != null)
				return false;
		} else if (!m_ip.equals(other.m_ip))
			return false;
		if (m_server == null) {
			if (other.m_server != null)
				return false;
		} else if (!m_server.equals(other.m_server))
			return false;
		return true;
	}
}
