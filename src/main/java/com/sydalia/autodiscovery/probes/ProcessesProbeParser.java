package com.sydalia.autodiscovery.probes;

import com.sydalia.autodiscovery.detectors.Process;
import com.sydalia.autodiscovery.shared.util.ADLogger;
import com.sydalia.shared.logger.Level;

/**
 * Reads processes probe lines: pid,ppid,user,process name,executable path,working dir,command
 * line. The command line is the rest of the line, so it may hold commas. Lines starting with
 * OS_TYPE, empty lines and lines whose pid is not a number are skipped.
 */
public class ProcessesProbeParser implements ProbeParser {
	private static final String OS_TYPE = "OS_TYPE";
	private static final int NUM_OF_FIELDS = 7;

	public ProbeResult parseProbeOutput(Object probeParams, String probeOutput) {
		ProcessesProbeResult result = new ProcessesProbeResult();
		if (probeOutput == null) {
			return result;
		}
		String[] lines = probeOutput.split("\r?\n");
		for (int i = 0; i < lines.length; i++) {
			String line = lines[i];
			if (line.length() == 0 || line.startsWith(OS_TYPE)) {
				continue;
			}
			String[] fields = line.split(",", NUM_OF_FIELDS);
			if (fields.length < NUM_OF_FIELDS) {
				ADLogger.focalLogger.log(Level.FINER, ADLogger.NO_RESOURCE, "Skipping processes probe line: " + line, null);
				continue;
			}
			try {
				long pid = Long.parseLong(fields[0].trim());
				long ppid = (fields[1].trim().length() == 0) ? -1L : Long.parseLong(fields[1].trim());
				result.addProcess(new Process(pid, ppid, emptyToNull(fields[2]), emptyToNull(fields[6]), null,
					emptyToNull(fields[3]), emptyToNull(fields[4]), emptyToNull(fields[5])));
			}
			catch (NumberFormatException e) {
				ADLogger.focalLogger.log(Level.FINER, ADLogger.NO_RESOURCE, "Skipping processes probe line: " + line, null);
			}
		}
		return result;
	}

	private static String emptyToNull(String value) {
		return (value.length() == 0) ? null : value;
	}
}
