package com.sydalia.autodiscovery.detectors;

/**
 * This class is the filter used in filtering processes based on their 
 * command line or process name. The class contains both filters used to 
 * filter a process based on its command line and one filter based on its process name.
 */
public class ProcessFilter {

	//the filter based on the process command line, it might be in regular expression form
	private String m_commandLineFilter = "";
	//the filter based on the process command line, we want to exclude all the processes 
	//which have a command line containing the defined string, it can be in regular expression form
	private String m_commandLineExcludeFilter = "";
	//the filter based on the process name, plain text form
	private String m_processNameFilter = "";
	
	//The types of the filters, used as prefixes in the string representation of the filter.
    public final static String PROCESS_NAME_FILTER = "PROCESS_NAME_FILTER";
	public final static String COMMAND_LINE_FILTER = "COMMAND_LINE_FILTER";	
	public final static String COMMAND_LINE_EXCLUDE = "COMMAND_LINE_EXCLUDE_FILTER";
	
	/**
	 * Creates a filter object.
	 * 
	 * @param commandLineFilter 
	 * 			the filter for command lines of accepted processes. It might be in regular expression form
	 * @param processNameFilter 
	 * 			the filter for the processes names		 
	 * @param commandLineExclude
	 * 			the filter for command lines of excluded processes. It might be in regular expression form
	 */
	public ProcessFilter(String commandLineFilter, String processNameFilter, String commandLineExclude) {
		// Arguments are stored as given, replacing the "" defaults. equals calls equals on all
		// three fields, so they must be non-null when compared; toString accepts null.
		m_commandLineFilter = commandLineFilter;
		m_processNameFilter = processNameFilter; 
		m_commandLineExcludeFilter = commandLineExclude;			
	}
	
	public void setCommandLineFilter(String commandLineFilter) {
		m_commandLineFilter = commandLineFilter;
	}

	public void setCommandLineExclude(String commandLineExclude) {
		m_commandLineExcludeFilter = commandLineExclude;
	}
		
	public void setProcessNameFilter(String processNameFilter) {
		m_processNameFilter = processNameFilter;
	}
	
	public String getProcessNameFilter() {
		return m_processNameFilter;
	}
	
	public String getCommandLineFilter() {
		return m_commandLineFilter;
	}

	public String getCommandLineExclude() {
		return m_commandLineExcludeFilter;
	}
	
	
	/**
	 * Returns equal if and only of the other process filter has the same command line exclude,
	 * command line and process name.
	 */
	public boolean equals (Object obj) {
		boolean result = false;
		if (obj instanceof ProcessFilter) {
			ProcessFilter other = (ProcessFilter)obj;
			String otherCommandLineFilter = other.getCommandLineFilter();
			String otherProcessNameFilter = other.getProcessNameFilter();
			String otherCommandLineExclude = other.getCommandLineExclude();
			// Plain string comparison. Patterns are not interpreted as regular expressions, so
			// "a.*" and "a.+" differ even when they match the same processes.
			result = m_commandLineFilter.equals(otherCommandLineFilter) && 
			 				m_processNameFilter.equals(otherProcessNameFilter) &&
			 				m_commandLineExcludeFilter.equals(otherCommandLineExclude);
		}
		return result;
	}
	
	public int hashCode(){
		// Built from the same three fields as equals, so equal filters hash alike. For example
		// ("java", "x", "") hashes the string "java x ".
		return (getCommandLineFilter() + " " + getProcessNameFilter()+ " " + getCommandLineExclude()).hashCode();
	}
	
	/**
	 * Returns a text representation of the process filter object, one filter per line
	 */
	public String toString() {
		
		// Lines are written in a fixed order: command line, exclude, process name. Null or empty
		// filters are omitted, and an all-empty filter yields "". Example: ("java.*", "", "test")
		// gives "COMMAND_LINE_FILTER java.*\nCOMMAND_LINE_EXCLUDE_FILTER test".
		StringBuffer resultStr = new StringBuffer("");
		if (!((m_commandLineFilter == null) || (m_commandLineFilter.equals("")))) {
			resultStr.append(COMMAND_LINE_FILTER + " " + m_commandLineFilter);
		}
		
		if (!((m_commandLineExcludeFilter == null) || (m_commandLineExcludeFilter.equals("")))) {
			// The newline goes only between lines, never at the end.
			if (resultStr.length() > 0) {
				resultStr.append("\n");
			}
			resultStr.append(COMMAND_LINE_EXCLUDE + " " + m_commandLineExcludeFilter);
		}
		
		if (!((m_processNameFilter == null) || (m_processNameFilter.equals("")))) {
			if (resultStr.length() > 0) {
				resultStr.append("\n");
			}
			resultStr.append(PROCESS_NAME_FILTER + " " + m_processNameFilter);	
		}
		
		return resultStr.toString();
		
	}
}
