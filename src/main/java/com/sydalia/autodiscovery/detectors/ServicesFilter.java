package com.sydalia.autodiscovery.detectors;

import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

/**
 * This class contains all the service filters. The services filters
 * are used in the services discovery.
 */
public class ServicesFilter {

    // a set of service name filters
	Set<String> m_servicesPatterns = new HashSet<String>();
	private String m_delimiter=null;
	private String m_commandFilterRegex = null;

	
	public static final String SERVICE_NAME_FILTER = "SERVICE_NAME_FILTER";
	public static final String COMMAND_FILTER = "COMMAND_FILTER";
	
	
	/**
	 * This method adds a service filter to the service filter.
	 * @param servicePattern
	 */
	
	public void addServicePattern(String servicePattern) {
		// Stored in a HashSet, so a duplicate pattern is kept once and toString lists patterns in
		// no fixed order.
		m_servicesPatterns.add(servicePattern);		
	}
	
	public void setDelimiter (String delimiter){
	    m_delimiter = delimiter;
	}
	
	
	/**
	 * null, the default, means no COMMAND_FILTER line is written.
	 */
	public void setCommandFilter (String filter){
	    m_commandFilterRegex = filter;
	}

	/**
	 * Returns a set with all the service filters.
	 * 
	 * @return the set of service filters.
	 */
	
	public Set<String> getServicesPatterns() {
		return m_servicesPatterns;
	}
	
	/**
	 * Returns a text representation of the filter object
	 */
	public String toString() {
		StringBuffer buf = new StringBuffer();
		// The header is always written even with no patterns, for example SERVICE_NAME_FILTER "a"
		// "b".
		buf.append(SERVICE_NAME_FILTER);
		Iterator<String> iter = m_servicesPatterns.iterator();
		while (iter.hasNext()) {
			buf.append(" \"" + iter.next() + "\"");
		}
		// DELIMITER is written only when set explicitly. The "," default from getDelimiter is
		// never written.
		if(m_delimiter!=null){
		    buf.append("\nDELIMITER ");
		    buf.append(m_delimiter);
		}
		if(m_commandFilterRegex != null){
		    buf.append("\nCOMMAND_FILTER ");
	        buf.append(m_commandFilterRegex);
		}
		
		return buf.toString();
	}
	
	/**
     * This method returns the delimiter used to seperate multiple values
     * @return
     */
    public String getDelimiter() {
        if(m_delimiter==null){
            return ",";
        }
        return m_delimiter;
    }
    
    /**
     * This method returns a regex pattern that is used to filter command line of services.
     * @return
     */
    public String getCommandFilter(){
        // Returns null when no command filter was set.
        return m_commandFilterRegex;
    }
	
    /** 
     * This method returns whether or not the filter is empty (has no service patterns in it).
     * @return
     */
    public boolean isEmpty() {
        // Looks only at the service patterns, not at the delimiter or the command filter.
        return m_servicesPatterns.isEmpty();
    }

   
}
