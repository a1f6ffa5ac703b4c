package com.sydalia.autodiscovery.detectors;

import java.util.HashMap;
import java.util.Map;

/**
 * This class acts a a representation of a registry key.
 * The class contains the registry key name and a map of all the values associated with this key. i.e. <value name,  values> pairs.
 */
public class RegistryKey {

	// the name of the registry key that was fetched
	private String m_name;
	//a map of the key's values, i.e. <value name,  values> pairs
	private Map<String, String> m_registryValues;
	
	/**
	 * Constructor for creating registry key objects.
	 * @param name
	 */
	public RegistryKey (String name) {
		m_name = name;
		m_registryValues = new HashMap<String,String>();	
	}
	
	/**
	 * Adds a new value to the registry key 
	 * @param value the value name
	 * @param values the values string
	 */
	public void addRegistryValue (String value, String values) {
		// Adding an existing value name replaces its previous values string.
		m_registryValues.put(value, values);
	}
	
	/**
	 * Returns the values string of the given field name
	 * @param registryValue - the field name
	 * @return
	 */
	public String getRegistryValue (String registryValue) {
		// Returns null when the value name is absent.
		return m_registryValues.get(registryValue);
	}
	
	/**
	 * Returns the name of the registry key.
	 */
	public String getName() {
		return m_name;
	}
	
	/**
	 * Returns the map of all fields and values
	 * @return
	 */
	public Map<String, String> getRegistryValues() {
		return m_registryValues;
	}

	/**
	 * Returns equal if and only of the other registry key has the same name and registry values.
	 */
	public boolean equals (Object obj) {
		boolean rc = false;
		if (obj instanceof RegistryKey) {
			RegistryKey newRegistryKey = (RegistryKey)obj;
			// m_name must be non-null. Values are compared as maps, so insertion order does not
			// matter.
			if (m_name.equals(newRegistryKey.getName()) && 
						m_registryValues.equals(newRegistryKey.getRegistryValues())) {
				rc =  true;
			}
		}
		return rc;
	}
	
	/**
	 * hash code for this registry key
	 */
	public int hashCode(){
	    // Derived from toString, which covers the name and the values.
	    return toString().hashCode();
	}
	
	/**
	 * Returns a string representation of the registry key object.
	 */
	public String toString() {
		return "Registry key name: " + m_name + " Values:" + m_registryValues;		
	}
}
