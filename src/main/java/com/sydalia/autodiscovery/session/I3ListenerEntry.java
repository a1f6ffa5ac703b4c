/*
 * Holds, for one message code, a Windows command line and a Unix command line, each with its own
 * argument array; all are set once in the constructor and only read afterwards.
 */
package com.sydalia.autodiscovery.session;

import java.util.Arrays;

/**
 * The command lines an i3 listener runs for a message code, for Windows and for Unix hosts.
 */
public class I3ListenerEntry
{
	private String m_msgCode;
	private String m_winCommandLine;
	/**
	 * Both argument arrays are kept and returned by reference, not copied, so a change made
	 * through a getter shows in the entry.
	 */
	private String[] m_winArgs;
	private String m_unixCommandLine;
	private String[] m_unixArgs;

	public I3ListenerEntry(String msgCode, String winCommandLine, String[] winArgs, String unixCommandLine, String[] unixArgs)
	{
		m_msgCode = msgCode;
		m_winCommandLine = winCommandLine;
		m_winArgs = winArgs;
		m_unixCommandLine = unixCommandLine;
		m_unixArgs = unixArgs;
	}

	public String getMsgCode()
	{
		return m_msgCode;
	}

	public String getWinCommandLine()
	{
		return m_winCommandLine;
	}

	public String[] getWinArgs()
	{
		return m_winArgs;
	}

	public String getUnixCommandLine()
	{
		return m_unixCommandLine;
	}

	public String[] getUnixArgs()
	{
		return m_unixArgs;
	}

	public String toString()
	{
		return m_msgCode + " windows: " + m_winCommandLine + " " + Arrays.toString(m_winArgs) + " unix: "
			+ m_unixCommandLine + " " + Arrays.toString(m_unixArgs);
	}
}
