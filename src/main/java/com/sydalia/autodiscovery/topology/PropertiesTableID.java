/*
 * Acts as the identity of one property row, pairing the owning entity with a property name and
 * value.
 */
package com.sydalia.autodiscovery.topology;

import java.io.Serializable;

/* this class is used to create a composite key for the property table,
 * made of the property name and the property value
 */
public class PropertiesTableID implements Serializable
{
	private static final long serialVersionUID = -7619733529560049895L;

	/**
	 * Kept for display only; equals and hashCode ignore it.
	 */
	private AbstractTopologyEntity m_entity;
	private String name;
	private String m_value;


	public PropertiesTableID()
	{
	}
	
	public PropertiesTableID(AbstractTopologyEntity entity, String propertyName, String value)
	{
		m_entity = entity;
		name = propertyName;
		m_value = value;
	}
	
	public String getName()
	{
		return name;
	}
	
	private void setName(String propertyName)
	{
		this.name = propertyName;
	}
	
	public TopologyEntity getEntity()
	{
		return m_entity;
	}
	
	private void setEntity(AbstractTopologyEntity topologyEntity)
	{
		this.m_entity = topologyEntity;
	}
	
	private void setValue(String value)
	{
		this.m_value = value;
	}
	
	public String getValue()
	{
		return m_value;
	}
	
	public boolean equals(Object obj)
	{
		boolean rc = (obj == this);
		
		if(!rc && obj instanceof PropertiesTableID)
		{
			PropertiesTableID otherObj = (PropertiesTableID)obj;
			// Identity is name plus value alone. The same name and value on two different entities
			// compare equal, and a null name or value here throws NullPointerException.
			rc = name.equals(otherObj.getName()) && m_value.equals(otherObj.getValue());
		}
		
		return rc; 
	}
	
	@Override
	public int hashCode()
	{
		// Joins name and value with "_", for example "os_linux", so the hash agrees with equals.
		return (name + "_" + m_value).hashCode();
	}
	
	public String toString()
	{
		// Requires a non-null entity, unlike equals and hashCode.
		return "Entity:" + m_entity.getName() + " PropertyName:" + name + " PropertyValue:" + m_value;
	}
}
