/*
 * Captures a file's path, length and modification time when constructed, and orders items newest
 * first so that a sorted collection can be printed as a date-ordered listing, one tab-separated
 * line per file.
 */
package com.sydalia.infra.supportfiles.core.listfiles;

import com.sydalia.shared.util.PsDateFormat;

import java.io.File;
import java.io.PrintStream;

public class SortedFileItem implements Comparable<SortedFileItem>
{
	private String m_name;
	private long   m_size;
	private long   m_time;

	public SortedFileItem(File file)
	{
		m_name = file.getPath();
		m_size = file.length();
		m_time = file.lastModified();
	}

	@Override
	public int compareTo(SortedFileItem o)
	{
		if (m_time > o.m_time)
		{
			return -1;
		}
		else if (m_time < o.m_time)
		{
			return 1;
		}
		// Items with equal timestamps fall back to path order, so two different files compare as
		// equal only if their paths also match.
		return m_name.compareTo(o.m_name);
	}

	public void print(PrintStream ps)
	{
		ps.println(PsDateFormat.format(m_time) + "\t" + m_size + "\t"+ m_name);
	}
}
