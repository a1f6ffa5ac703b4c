package com.sydalia.autodiscovery.topology;

import java.util.Map;
import java.util.Set;

/**
 * A named topology entity that carries properties. A property may hold several values (see
 * EntityPropertiesMetaData); getProperty joins them.
 */
public interface TopologyEntity extends TopologyBasicEntity {
	public String getName();

	public void setName(String name);

	public String getProperty(String propertyName);

	/**
	 * Replaces the values of the property.
	 */
	public void setProperty(String propertyName, String propertyValue);

	/**
	 * @return property name -> value, every value of a multi-value property joined
	 */
	public Map<String, String> getEntityProperties();

	public Set<Property> getAdProperties();

	public void setAdProperties(Set<Property> properties);
}
