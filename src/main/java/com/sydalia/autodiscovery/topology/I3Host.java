/*
 * Holds one host's connection and platform details as immutable fields, set only through the
 * protected constructors. It can format them as a readable string or as a Properties map keyed by
 * display labels.
 */
package com.sydalia.autodiscovery.topology;

import java.util.Properties;

public class I3Host
{
	//fields for host properties
	private Integer m_hostId;
	private String m_hostName;	      			
	private int m_port;
	private String m_platformFlavor;
	private String m_os;
	private String m_version;
	private String m_bits;		
	
	protected I3Host(String hostName, int port, String platformFlavor, String os, String version, String bits)
	{
		// A host built this way has no id, and getI3HostProperties then leaves out the "Host id"
		// entry.
		this(null, hostName, port, platformFlavor, os, version, bits);
	}
	
	protected I3Host(Integer hostId, String hostName, int port, String platformFlavor, String os, String version, String bits)
	{
		m_hostId = hostId;
		m_hostName = hostName;
		m_port = port;
		m_platformFlavor = platformFlavor;
		m_version = version;
		m_bits = bits;
		m_os = os; 
	}
	
	public String getHostName()
	{
		return m_hostName;
	}
	
	public Integer getHostId()
	{
		return m_hostId;
	}
	
	public int getPort()
	{
		return m_port;
	}

	public String getPlatformFlavor()
	{
		return m_platformFlavor;
	}

	public String getBits()
	{
		return m_bits;
	}

	public String getVersion()
	{
		return m_version;
	}

	public String getOs()
	{
		return m_os;
	}

	public String toString()
	{
		return new StringBuilder("host: ").append(m_hostName).append(" port: ").append(m_port).
			append(" platform flavor: ").append(m_platformFlavor).append(" flavor os:").append(m_os).
			append(" version: ").append(m_version).append(" bits: ").append(m_bits).toString();
	}
	
	/**
	 * Properties is a Hashtable, so put throws NullPointerException when the host name, flavor,
	 * OS, version or bits is null. Only the id is checked first. The port is stored as its decimal
	 * text, for example 22 becomes "22".
	 */
	public Properties getI3HostProperties() 
	{
		Properties properties = new Properties();
		if(m_hostId != null)
		{
			properties.put("Host id", m_hostId.toString());	
		}
		properties.put("Host name", m_hostName);
		properties.put("Port", m_port + "");
		properties.put("Platform Flavor", m_platformFlavor);
		properties.put("Platform Flavor OS", m_os);
		properties.put("Version", m_version);
		properties.put("Bits number", m_bits);
		return properties;
	}
}
