package com.sydalia.autodiscovery.detectors;

import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

/**
 * This class is the filter used in getting registry keys from registry paths.
 * The class contains list of registry key paths.
 */
public class RegistryFilter {

	// a pattern for the path of the registry key, it is in regular expression form. e.g. "HKEY_LOCAL_MACHINE\\SOFTWARE\\Installs\\.*"
	Set<String> m_registryKeyPatterns = new HashSet<String>();	
	private boolean m_getRegistryValues=false;
	private String m_delimiter=null;
	
	public RegistryFilter(boolean getRegistryValues) {
	    m_getRegistryValues=getRegistryValues;
	}

	/**
	 * This method adds a registry path (may be a regex) to the registry filter.
	 * @param registryKeyPattern
	 */
	public void addRegistryKeyPattern(String registryKeyPattern) {
		// Stored in a HashSet, so a duplicate pattern is kept once and toString lists patterns in
		// no fixed order.
		m_registryKeyPatterns.add(registryKeyPattern);		
	}
	
	/**
	 * This method sets a delimiter for the detection script.
	 * @param delimiter
	 */
	public void setDelimiter(String delimiter) {
	    m_delimiter=delimiter;
	}
	
	/**
	 * This method states whether or not to also get registry values to the list of registry keys
	 * @return
	 */
	public boolean shouldGetRegistryValues() {
	    return m_getRegistryValues;
	}
	
	/**
	 * This method returns the registry key patterns defined in this filter
	 * @return
	 */
	public Set<String> getRegistryKeyPatterns() {
		return m_registryKeyPatterns;
	}
	
	/**
	 * Returns a text representation of the filter object
	 */
	public String toString() {
		StringBuffer buf = new StringBuffer();
		buf.append("REG_KEY_FILTER");
		Iterator<String> iter = m_registryKeyPatterns.iterator();
		while (iter.hasNext()) {
			buf.append(" \"" + iter.next() + "\"");
		}
		// The flag is always written, as 0 or 1.
		if (!shouldGetRegistryValues()) {
		    buf.append("\nGET_REG_VALUES 0");
		}else{
		    buf.append("\nGET_REG_VALUES 1");
		}
		// DELIMITER is written only when set explicitly. The "," default from getDelimiter is
		// never written.
		if(m_delimiter!=null){
		    buf.append("\nDELIMITER ");
		    buf.append(m_delimiter);
		}
		return buf.toString();
	}
	
	/**
	 * This method returns the delimiter used to seperate multiple values of the same registry key or field
	 * @return
	 */
	public String getDelimiter() {
	    // Defaults to "," when no delimiter was set.
	    if(m_delimiter==null){
	        return ",";
	    }
	    return m_delimiter;
	}
	
	/** 
	 * This method returns whether or not the filter is empty (has no registry key patterns in it).
	 * @return
	 */
	public boolean isEmpty() {
	    // Looks only at the patterns, not at the values flag or the delimiter.
	    return m_registryKeyPatterns.isEmpty();
	}
}
