package com.sydalia.insight.setup.components.types;

/**
 * Where the network agent of an "other" application tier watches its traffic: on the instance's
 * own server ("local") or on the servers listed in "other-remote-servers" ("remote"). The text is
 * the value of "other-monitor-method".
 */
public enum OtherMonitorMethodEnum
{
	MONITOR_METHOD_LOCAL("local"),
	MONITOR_METHOD_REMOTE("remote");

	private final String m_value;

	private OtherMonitorMethodEnum(String value)
	{
		m_value = value;
	}

	@Override
	public String toString()
	{
		return m_value;
	}
}
