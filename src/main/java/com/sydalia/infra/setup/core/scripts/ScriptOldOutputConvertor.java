package com.sydalia.infra.setup.core.scripts;

import com.sydalia.shared.exception.InfraException;
import com.sydalia.shared.exception.PssInternalException;
import com.sydalia.shared.util.streams.resource.ScriptInputStreamFilter;

import java.io.InputStream;
import java.util.LinkedList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Reads the stdout of a script written for the old API and hands it on in the current format.
 * Old commands (after the '+') and what they become:
 * <ul>
 * <li>"current out-of step status text" - PROGRESS, "current out-of"</li>
 * <li>"FAIL" and the resource after it - FAIL-RESOURCE and the resource</li>
 * <li>"code:text" with its PARAM lines - ACTION-RESOURCE and the resource, when action items
 * are allowed; dropped otherwise</li>
 * <li>"name value" - DETECTED, "NAME name", "VALUE value"; the "SUCCESS" after it is dropped</li>
 * </ul>
 * With only failures allowed (a script of the setup API), the lines pass on as they are, but for
 * an old FAIL. With a simulated end, a completed PROGRESS is added when the output ends.
 */
public class ScriptOldOutputConvertor extends ScriptInputStreamFilter
{
	private static final Pattern PROGRESS = Pattern.compile("^(\\d+)\\s+(\\d+)(\\s.*)?$");
	private static final Pattern RESOURCE = Pattern.compile("^\\s*-?\\d+\\s*:.*$");
	private static final String PARAMETER = "PARAM";

	private LinkedList<String> m_pending = new LinkedList<String>();
	private boolean m_simulateScriptEnd = false;
	private boolean m_endSimulated = false;
	private boolean m_allowActionItems = true;
	private boolean m_allowOnlyFail = false;
	private boolean m_nextIsFailResource = false;
	private boolean m_keepParameters = false;
	private String m_lastLine;
	private boolean m_rollback = false;

	public ScriptOldOutputConvertor(InputStream in) throws PssInternalException
	{
		super(in);
	}

	public void simulateScriptEnd(boolean simulate)
	{
		m_simulateScriptEnd = simulate;
	}

	public void setAllowActionItems(boolean allowActionItems, boolean allowOnlyFail)
	{
		m_allowActionItems = allowActionItems;
		m_allowOnlyFail = allowOnlyFail;
	}

	@Override
	public void rollbackLine() throws PssInternalException
	{
		if (m_rollback)
		{
			throw new InfraException(null, "rollback cannot be called twice in a row");
		}
		m_rollback = true;
	}

	@Override
	public String readLine() throws PssInternalException
	{
		if (m_rollback)
		{
			m_rollback = false;
			return m_lastLine;
		}
		while (m_pending.isEmpty())
		{
			String line = super.readLine();
			if (line == null)
			{
				if (m_simulateScriptEnd && !m_endSimulated)
				{
					m_endSimulated = true;
					m_pending.add("PROGRESS");
					m_pending.add("100 100");
					continue;
				}
				m_lastLine = null;
				return null;
			}
			convert(line);
		}
		m_lastLine = m_pending.removeFirst();
		return m_lastLine;
	}

	private void convert(String line)
	{
		if (m_allowOnlyFail && !m_nextIsFailResource && !line.equals("FAIL"))
		{
			m_pending.add(line);
			return;
		}
		if (line.startsWith(PARAMETER))
		{
			if (m_keepParameters)
			{
				m_pending.add(line);
			}
			return;
		}
		m_keepParameters = false;

		if (m_nextIsFailResource)
		{
			m_nextIsFailResource = false;
			m_pending.add(line);
			m_keepParameters = true;
			return;
		}
		if (line.equals("FAIL"))
		{
			m_pending.add("FAIL-RESOURCE");
			m_nextIsFailResource = true;
			return;
		}
		if (line.equals("SUCCESS") || line.length() == 0)
		{
			return;
		}

		Matcher progress = PROGRESS.matcher(line);
		if (progress.matches())
		{
			m_pending.add("PROGRESS");
			m_pending.add(progress.group(1) + " " + progress.group(2));
			return;
		}
		if (RESOURCE.matcher(line).matches())
		{
			if (m_allowActionItems)
			{
				m_pending.add("ACTION-RESOURCE");
				m_pending.add(line);
				m_keepParameters = true;
			}
			return;
		}

		int space = line.indexOf(' ');
		String name = (space == -1) ? line : line.substring(0, space);
		String value = (space == -1) ? "" : line.substring(space + 1).trim();
		m_pending.add("DETECTED");
		m_pending.add("NAME " + name);
		m_pending.add("VALUE " + value);
	}
}
