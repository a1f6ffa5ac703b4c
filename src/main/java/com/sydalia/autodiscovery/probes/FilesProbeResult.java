package com.sydalia.autodiscovery.probes;

import com.sydalia.autodiscovery.shared.util.StringUtils;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The content of the files fetched by a files probe, by file name.
 */
public class FilesProbeResult implements ProbeResult {
	private Map<String, String> m_filesContent = new LinkedHashMap<String, String>();

	public void addFile(String fileName, String content) {
		m_filesContent.put(fileName, content);
	}

	/**
	 * @param absoluteFileNames one file name or several, comma separated
	 * @param actualFileName receives the name of the file whose content is returned
	 * @return the content of the first of the files that was fetched, or null when none was
	 */
	public String getFileContent(String absoluteFileNames, StringBuffer actualFileName) {
		if (absoluteFileNames == null) {
			return null;
		}
		String[] names = StringUtils.stringToArray(absoluteFileNames, ",");
		for (int i = 0; i < names.length; i++) {
			String content = m_filesContent.get(names[i].trim());
			if (content != null) {
				if (actualFileName != null) {
					actualFileName.append(names[i].trim());
				}
				return content;
			}
		}
		return null;
	}

	public String toString() {
		return "\nFilesProbeResult: " + m_filesContent.keySet();
	}
}
