/*
 * Holds the basic properties of one operating system process. Identity rests on the pid alone,
 * because equals and hashCode both use only that field, so hash collections match records by pid
 * whatever their other fields hold. The working directory goes through setWorkingDir both at
 * construction and on later updates.
 */
package com.sydalia.autodiscovery.detectors;

import com.sydalia.autodiscovery.shared.util.ADLogger;
import com.sydalia.autodiscovery.shared.util.FileUtils;
import com.sydalia.shared.logger.Level;

import java.io.IOException;

/**
 * Container class for basic process properties
 */
public class Process implements Cloneable
{
    private long m_pid;
    private long m_ppid;
    private String m_user;
    private String m_commandLine;
    private String m_workingDir;
    private String m_processName;
    private String m_executablePath;

    public Process(long pid, long ppid, String user, String cmdLine, String dir, String processName, String exePath, String workingDir)
    {
        m_pid = pid;
        m_ppid = ppid;
        m_user = user;
        m_commandLine = cmdLine;
        m_processName = processName;
        m_executablePath = exePath;
        setWorkingDir(workingDir);
    }

    public long getPID()
    {
        return m_pid;
    }

    public String getCommandLine()
    {
        return m_commandLine;
    }

    public String getWorkingDir()
    {
        return m_workingDir;
    }

    public String getUser()
    {
        return m_user;
    }

    public long getParentPID()
    {
        return m_ppid;
    }

    public String getProcessName()
    {
        return m_processName;
    }

    public boolean equals(Object obj)
    {
        boolean rc = false;
        // Two processes with the same pid are equal even if their user, command line or paths
        // differ.
        if (obj instanceof Process)
        {
            Process newProcess = (Process) obj;
            rc = (newProcess.getPID() == m_pid);
        }
        return rc;
    }

    public int hashCode()
    {
        return (new Long(m_pid)).hashCode();
    }

    public Object clone()
    {
        return null;
    }

    public String getExecutablePath()
    {
        return m_executablePath;
    }

    /**
     * Null or empty values are stored unchanged, and other values are replaced by their compact
     * form. If compacting fails with an IOException, the error is logged and the value as passed
     * is kept.
     */
    public void setWorkingDir(String workingDir)
    {
        try
        {
            if (workingDir != null && workingDir.length() > 0)
            {
                workingDir = FileUtils.getCompactPath(workingDir);
            }
        }
        catch (IOException e)
        {
            ADLogger.focalLogger.log(Level.SEVERE, "1005150", new Object[] { workingDir }, e);
        }
        m_workingDir = workingDir;
    }

    public void setProcessName(String processName)
    {
        m_processName = processName;
    }

    public String toString()
    {
    	StringBuffer sb = new StringBuffer();
    	// Fields are joined with commas in this order: pid, parent pid, user, name, executable
    	// path, working directory, command line. Null fields print as null.
    	sb.append(m_pid).append(",").append(m_ppid).append(",");
    	sb.append(m_user).append(",").append(m_processName).append(","); 
        sb.append(m_executablePath).append(",");
        sb.append(m_workingDir).append(",").append(m_commandLine);
        return  sb.toString();    	
    }
}
