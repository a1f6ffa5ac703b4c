package com.sydalia.shared.util.os;

/**
 * One operating system process, however it was found.
 */
public interface InterfaceOsProcess {
	public long getPid();

	public long getParentPid();

	public String getCommandLine();

	public String getWorkingFolder();
}
