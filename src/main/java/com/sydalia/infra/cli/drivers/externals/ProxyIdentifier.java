package com.sydalia.infra.cli.drivers.externals;

/**
 * How an external action picks the proxies its request goes to, from the action's
 * proxy-identifier element: "local" (the first proxy), "all" (every proxy), or "server", "proxy"
 * and "environment", which take the proxy from the value of the named parameter.
 */
public class ProxyIdentifier
{
	public static final ProxyIdentifier PROXY_IDENTIFIER_LOCAL = new ProxyIdentifier("local");
	public static final ProxyIdentifier PROXY_IDENTIFIER_ALL = new ProxyIdentifier("all");

	private String m_type;
	private String m_parameterName;

	public ProxyIdentifier(String type)
	{
		this(type, null);
	}

	public ProxyIdentifier(String type, String parameterName)
	{
		m_type = type;
		m_parameterName = parameterName;
	}

	public String getType()
	{
		return m_type;
	}

	/**
	 * The name of the parameter whose value identifies the proxy; null when none was given.
	 */
	public String getParameterName()
	{
		return m_parameterName;
	}

	@Override
	public boolean equals(Object other)
	{
		if (!(other instanceof ProxyIdentifier))
		{
			return false;
		}
		ProxyIdentifier identifier = (ProxyIdentifier) other;
		if (!m_type.equals(identifier.m_type))
		{
			return false;
		}
		if (m_parameterName == null)
		{
			return identifier.m_parameterName == null;
		}
		return m_parameterName.equals(identifier.m_parameterName);
	}

	@Override
	public int hashCode()
	{
		return m_type.hashCode();
	}

	@Override
	public String toString()
	{
		if (m_parameterName == null)
		{
			return m_type;
		}
		return m_type + "(" + m_parameterName + ")";
	}
}
