/*
 * Holds the IPs that still lack server names as a probe's input, reports whether any remain, and
 * renders them as newline-separated text.
 */
package com.sydalia.autodiscovery.probes;

import com.sydalia.autodiscovery.shared.util.StringUtils;

import java.util.List;

public class ServerNamesProbeParams implements ProbeParams
{
	private List<String> m_ipsWithoutServerNames;

	public ServerNamesProbeParams(List<String> ipsWithoutServerNames)
	{
		this.m_ipsWithoutServerNames = ipsWithoutServerNames;
	}

	/**
	 * True only when the list holds no IPs; the list is the constructor's own reference, not a
	 * copy.
	 */
	public boolean isEmpty()
	{
		if(m_ipsWithoutServerNames.size() == 0)
		{
			return true;
		}
		else
		{
			return false;
		}
	}

	public String toString()
	{
		// concatenate all the ips and create a string.
		return StringUtils.getConcatenatedString(m_ipsWithoutServerNames, "\n");
	}

	
}
