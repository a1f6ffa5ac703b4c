package com.sydalia.autodiscovery.detectors;

import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The processes found on a host, by pid in the order they were found. A pid added twice keeps
 * the later process.
 */
public class Processes {
    private Map<Long, Process> m_processes = new LinkedHashMap<Long, Process>();

    public void addProcess(Process process) {
        m_processes.put(process.getPID(), process);
    }

    public Collection<Process> getProcesses() {
        return m_processes.values();
    }

    public Process getProcess(long pid) {
        return m_processes.get(pid);
    }

    public int size() {
        return m_processes.size();
    }

    public String toString() {
        StringBuffer sb = new StringBuffer();
        for (Process process : m_processes.values()) {
            sb.append(process).append("\n");
        }
        return sb.toString();
    }
}
