package com.sydalia.infra.inventory.core;

import java.io.File;
import java.io.FilenameFilter;

/**
 * Accepts the report files (prefix + time + extension) older than a day, so that reports of
 * earlier runs are cleaned while the one just made stays for the GUI to fetch.
 */
public class FileFilterByTime implements FilenameFilter {

	public static final long MAX_AGE = 24L * 60 * 60 * 1000;

	private String m_prefix;
	private String m_extension;

	public FileFilterByTime(String prefix, String extension) {
		m_prefix = prefix;
		m_extension = extension;
	}

	@Override
	public boolean accept(File folder, String name) {
		if (!name.startsWith(m_prefix) || !name.endsWith(m_extension)) {
			return false;
		}
		long modified = new File(folder, name).lastModified();
		return modified > 0 && System.currentTimeMillis() - modified > MAX_AGE;
	}
}
