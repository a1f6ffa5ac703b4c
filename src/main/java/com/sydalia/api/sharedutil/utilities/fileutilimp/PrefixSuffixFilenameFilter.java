package com.sydalia.api.sharedutil.utilities.fileutilimp;

import java.io.File;
import java.io.FilenameFilter;

/**
 * Accepts names that start with the prefix and end with the suffix. An empty or null prefix or
 * suffix accepts any start or end.
 */
public class PrefixSuffixFilenameFilter implements FilenameFilter
{
	private String m_prefix;
	private String m_suffix;

	public PrefixSuffixFilenameFilter(String prefix, String suffix)
	{
		m_prefix = prefix == null ? "" : prefix;
		m_suffix = suffix == null ? "" : suffix;
	}

	public boolean accept(File dir, String name)
	{
		return name.startsWith(m_prefix) && name.endsWith(m_suffix) && name.length() >= m_prefix.length() + m_suffix.length();
	}
}
