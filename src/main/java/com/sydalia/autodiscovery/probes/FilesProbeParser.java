package com.sydalia.autodiscovery.probes;

/**
 * Reads the files probe output: for each file, a line "START_FILE name", the file's lines, then a
 * line "END_FILE". A file without END_FILE ends the parse; the files read before it are kept.
 */
public class FilesProbeParser implements ProbeParser {
	private static final String START_FILE = "START_FILE ";
	private static final String END_FILE = "END_FILE";

	public ProbeResult parseProbeOutput(Object probeParams, String probeOutput) {
		FilesProbeResult result = new FilesProbeResult();
		if (probeOutput == null) {
			return result;
		}
		String[] lines = probeOutput.split("\n", -1);
		String fileName = null;
		StringBuffer content = null;
		for (int i = 0; i < lines.length; i++) {
			String line = lines[i].endsWith("\r") ? lines[i].substring(0, lines[i].length() - 1) : lines[i];
			if (fileName == null) {
				if (line.startsWith(START_FILE)) {
					fileName = line.substring(START_FILE.length()).trim();
					content = new StringBuffer();
				}
			}
			else if (line.equals(END_FILE)) {
				result.addFile(fileName, content.toString());
				fileName = null;
			}
			else {
				content.append(line).append("\n");
			}
		}
		return result;
	}
}
