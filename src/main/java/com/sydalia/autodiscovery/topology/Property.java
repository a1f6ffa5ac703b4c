/*
 * Wraps a PropertiesTableID and bases its name, value and identity on it, so two properties match
 * when their name and value match.
 */
package com.sydalia.autodiscovery.topology;

import java.io.Serializable;

public class Property implements Serializable
{
	private static final long serialVersionUID = 8448387263340664619L;

	private PropertiesTableID m_propertyID;
	

	public Property()
	{
	}
	
	
	public Property(String name, String value, TopologyEntity topologyEntity)
	{
		this();
		// The cast throws ClassCastException for any TopologyEntity that does not extend
		// AbstractTopologyEntity.
		setPropertyID(new PropertiesTableID((AbstractTopologyEntity)topologyEntity, name, value));
	}

	public String getName()
	{
		return m_propertyID.getName();
	}
	
	public String getValue()
	{
		return m_propertyID.getValue();
	}
	
	public String toString()
	{
		return "property:" + m_propertyID;
	}


	public boolean equals(Object o)
	{
		boolean rc = (this == o);
		
		if (!rc && o instanceof Property)
		{
			Property property = (Property)o;
			// Delegates to the ID, so the owning entity plays no part in equality.
			rc = m_propertyID.equals(property.getPropertyID());
		}
		
		return rc;
	}
	
	public int hashCode()
	{
		// Matches the ID's hash, which keeps it consistent with equals; a Property made with the
		// no-argument constructor throws NullPointerException here.
		return m_propertyID.hashCode();
	}


	public PropertiesTableID getPropertyID() 
	{
		return m_propertyID;
	}


	private void setPropertyID(PropertiesTableID propertyID) 
	{
		m_propertyID = propertyID;
	}
	
}
