/*
 * Holds one process record read from an XML element, using XMLUtility's mandatory getters for pid,
 * ppid, process-command-line and process-working-dir. The two ids are stored as int and widened to
 * long by their getters. toString prints the fields on one line.
 */
package com.sydalia.shared.util.os;

import com.sydalia.shared.exception.PssInternalException;
import com.sydalia.shared.util.xml.XMLUtility;

import org.jdom.Element;

public class OsProcessByInsight implements InterfaceOsProcess{

	private int m_pid;
	private int m_parentPid;
	private String m_commandLine;
	private String m_workingFolder;
	
	public OsProcessByInsight(Element xmlElement) throws PssInternalException{
		m_pid = XMLUtility.getChildTextMandatoryAsInt(xmlElement, "pid");
		m_parentPid = XMLUtility.getChildTextMandatoryAsInt(xmlElement, "ppid");
		m_commandLine = XMLUtility.getChildTextMandatory(xmlElement, "process-command-line");
		m_workingFolder = XMLUtility.getChildTextMandatory(xmlElement, "process-working-dir");
	}
	
	
	public long getPid() {
		return m_pid;
	}

	public long getParentPid() {
		return m_parentPid;
	}

	
	public String getCommandLine() {
		return m_commandLine;
	}

	public String getWorkingFolder() {
		return m_workingFolder;
	}
	
	
	public String toString(){
		String result = "";
		result += "pid: " + getPid() + " cmdline: " + getCommandLine() + " working folder: " + getWorkingFolder();
		return result;		
	}

}
