/*
 * Collects the Process objects that ProcessesProbeParser builds from accepted probe lines into one
 * Processes collection.
 */
package com.sydalia.autodiscovery.probes;

import com.sydalia.autodiscovery.detectors.Process;
import com.sydalia.autodiscovery.detectors.Processes;

public class ProcessesProbeResult implements ProbeResult {
	private Processes m_processes = new Processes();

	public void addProcess(Process process) {
		m_processes.addProcess(process);
	}

	/**
	 * Returns the held collection itself, not a copy.
	 */
	public Processes getProcesses() {
		return m_processes;
	}

	public String toString() {
		return "\nProcessesProbeResult:\n" + m_processes;
	}
}
