package com.sydalia.autodiscovery.probes;

import com.sydalia.autodiscovery.detectors.ProcessFilter;

/**
 * Parameters of the processes probe. The probe prints one process a line:
 * pid,ppid,user,process name,executable path,working dir,command line. The flags ask for the
 * optional fields; a field not asked for is left empty.
 */
public class ProcessesProbeParams implements ProbeParams {
	public static final String MSG_CODE = "ad-processes-probe";

	private ProcessFilter m_processFilter = null;
	private boolean m_processWorkingDir = false;
	private boolean m_parentProcessInfo = false;
	private boolean m_parentProcessPWD = false;

	public ProcessesProbeParams() {
	}

	public ProcessesProbeParams(ProcessFilter processFilter) {
		m_processFilter = processFilter;
	}

	public void setProcessFilter(ProcessFilter processFilter) {
		m_processFilter = processFilter;
	}

	/**
	 * Asks for the working folder of each process.
	 */
	public void setProcessWorkingDirInd() {
		m_processWorkingDir = true;
	}

	/**
	 * Asks for the parent pid of each process.
	 */
	public void setParentProcessInfo() {
		m_parentProcessInfo = true;
	}

	/**
	 * Asks for the working folder of a process whose own one cannot be read to be taken from its
	 * parent.
	 */
	public void setParentProcessPWD() {
		m_parentProcessPWD = true;
	}

	public boolean isEmpty() {
		return false;
	}

	public String toString() {
		StringBuffer sb = new StringBuffer();
		if (m_processFilter != null && m_processFilter.toString().length() > 0) {
			sb.append(m_processFilter).append("\n");
		}
		sb.append("PROCESS_WORKING_DIR ").append(m_processWorkingDir ? 1 : 0).append("\n");
		sb.append("PARENT_PROCESS_INFO ").append(m_parentProcessInfo ? 1 : 0).append("\n");
		sb.append("PARENT_PROCESS_PWD ").append(m_parentProcessPWD ? 1 : 0);
		return sb.toString();
	}
}
