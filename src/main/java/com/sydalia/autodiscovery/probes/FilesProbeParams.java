package com.sydalia.autodiscovery.probes;

import com.sydalia.autodiscovery.shared.util.StringUtils;

import java.util.LinkedHashSet;
import java.util.Set;

/**
 * Parameters of the files probe: the files whose content to fetch, one "GET_FILE name" line each.
 * The probe prints each file found as START_FILE name, its lines, END_FILE.
 */
public class FilesProbeParams implements ProbeParams {
	public static final String MSG_CODE = "ad-files-probe";
	public static final String GET_FILE = "GET_FILE";

	private Set<String> m_fileNames = new LinkedHashSet<String>();

	/**
	 * @param absoluteFileNames one file name or several, comma separated
	 */
	public void addGetFileEntry(String absoluteFileNames) {
		if (absoluteFileNames == null) {
			return;
		}
		String[] names = StringUtils.stringToArray(absoluteFileNames, ",");
		for (int i = 0; i < names.length; i++) {
			if (names[i].trim().length() > 0) {
				m_fileNames.add(names[i].trim());
			}
		}
	}

	public boolean isEmpty() {
		return m_fileNames.isEmpty();
	}

	public String toString() {
		StringBuffer sb = new StringBuffer();
		for (String name : m_fileNames) {
			sb.append(GET_FILE).append(" ").append(name).append("\n");
		}
		return sb.toString();
	}
}
