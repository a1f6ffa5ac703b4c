package com.sydalia.insight.setup.components.types;

/**
 * Which ports the network agent of an "other" application tier watches: the ports the user listed
 * ("static") or the ones detected on the server ("dynamic"). The text is the value of
 * "other-monitor-ports".
 */
public enum OtherMonitorPortsEnum
{
	MONITOR_PORTS_STATIC("static"),
	MONITOR_PORTS_DYNAMIC("dynamic");

	private final String m_value;

	private OtherMonitorPortsEnum(String value)
	{
		m_value = value;
	}

	@Override
	public String toString()
	{
		return m_value;
	}
}
