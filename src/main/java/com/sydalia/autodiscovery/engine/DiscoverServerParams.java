/*
 * Carries one host's discovery request. Every value is set in the constructor and only read
 * afterwards, since the class has no setters.
 */
package com.sydalia.autodiscovery.engine;

import java.io.Serializable;
import java.util.Arrays;

/**
 * What to discover on one host: the detectors (message codes) to run and whether to look at its
 * network connections, with lsof (instance connections) or with netstat, in an IP range.
 */
public class DiscoverServerParams implements Serializable
{
	/**
	 * A fixed serialVersionUID keeps serialized forms readable across builds; changing it makes
	 * earlier serialized objects fail to deserialize.
	 */
	private static final long serialVersionUID = 4727353094946426010L;

	private String m_hostName;
	private String[] m_msgCodes;
	private boolean m_checkNetwork;
	private boolean m_useInstanceConnections;
	private boolean m_useExistingLsof;
	private String m_lsofLocation;
	private String m_startIPRange;
	private String m_endIPRange;

	public DiscoverServerParams(String hostName, String[] msgCodes)
	{
		// The short form asks for no network check, so every network option is false or null.
		this(hostName, msgCodes, false, false, false, null, null, null);
	}

	public DiscoverServerParams(String hostName, String[] msgCodes, boolean checkNetwork, boolean useInstanceConnections,
		boolean useExistingLsof, String lsofLocation, String startIPRange, String endIPRange)
	{
		m_hostName = hostName;
		// A null list of codes becomes an empty array, so getMsgCodes and toString never see null.
		m_msgCodes = (msgCodes != null) ? msgCodes : new String[0];
		m_checkNetwork = checkNetwork;
		m_useInstanceConnections = useInstanceConnections;
		m_useExistingLsof = useExistingLsof;
		m_lsofLocation = lsofLocation;
		m_startIPRange = startIPRange;
		m_endIPRange = endIPRange;
	}

	public String getHostName()
	{
		return m_hostName;
	}

	public String[] getMsgCodes()
	{
		return m_msgCodes;
	}

	public boolean getCheckNetwork()
	{
		return m_checkNetwork;
	}

	public boolean useInstanceConnections()
	{
		return m_useInstanceConnections;
	}

	public boolean isUseExistingLsof()
	{
		return m_useExistingLsof;
	}

	public String getlsofLocation()
	{
		return m_lsofLocation;
	}

	public String getStartIPRange()
	{
		return m_startIPRange;
	}

	public String getEndIPRange()
	{
		return m_endIPRange;
	}

	public String toString()
	{
		// Example: host "srv1", codes {"a","b"} and checkNetwork true give "srv1 [a, b] network";
		// the lsof and IP range options are not shown.
		return m_hostName + " " + Arrays.toString(m_msgCodes) + (m_checkNetwork ? " network" : "");
	}
}
