/*
 * Gathers server names found by a probe into a map keyed by IP, and exposes that map and a
 * printable form.
 */
package com.sydalia.autodiscovery.probes;

import java.util.HashMap;
import java.util.Map;

public class ServerNamesProbeResult implements ProbeResult
{
	private Map<String,String> m_ipNames = new HashMap<String,String>();
	
	public ServerNamesProbeResult ()
	{
	}

	public Map<String,String> getIPServerNameServers()
	{
		return m_ipNames;
	}
	
	public void addServer(String ip, String serverName)
	{
		// A repeated IP overwrites its earlier name, so the last name added for an IP wins.
		m_ipNames.put(ip, serverName);
	}
	
	public String toString()
	{
		StringBuilder sb = new StringBuilder("\nServerNameProbeResult: ");
		sb.append(m_ipNames.toString());
		return sb.toString();
	}
	

}
