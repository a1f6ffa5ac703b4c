package com.sydalia.shared.util.thin;

import com.sydalia.shared.exception.InfraException;
import com.sydalia.shared.exception.PssInternalException;

/**
 * The thin client's log levels, lowest first: FINE, CONFIG, INFO, WARNING, SEVERE.
 */
public class ThinLogLevel
{
	public static final ThinLogLevel FINE    = new ThinLogLevel("FINE", 500);
	public static final ThinLogLevel CONFIG  = new ThinLogLevel("CONFIG", 700);
	public static final ThinLogLevel INFO    = new ThinLogLevel("INFO", 800);
	public static final ThinLogLevel WARNING = new ThinLogLevel("WARNING", 900);
	public static final ThinLogLevel SEVERE  = new ThinLogLevel("SEVERE", 1000);

	private static final ThinLogLevel[] LEVELS = { FINE, CONFIG, INFO, WARNING, SEVERE };

	private String m_name;
	private int    m_value;

	private ThinLogLevel(String name, int value)
	{
		m_name = name;
		m_value = value;
	}

	/**
	 * The level named by the text, in any case and with surrounding white space (as read from a
	 * configuration file).
	 */
	public static ThinLogLevel produce(String name) throws PssInternalException
	{
		for (ThinLogLevel level : LEVELS)
		{
			if (name != null && level.m_name.equalsIgnoreCase(name.trim()))
			{
				return level;
			}
		}
		throw new InfraException(null, "unknown thin log level (" + name + ")");
	}

	/**
	 * True when a record of the given level is logged at this level.
	 */
	public boolean includes(ThinLogLevel level)
	{
		return level.m_value >= m_value;
	}

	public String toString()
	{
		return m_name;
	}
}
