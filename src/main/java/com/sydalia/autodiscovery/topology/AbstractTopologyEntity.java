/*
 * Base topology entity that keeps a name and a set of Property objects, and looks up their values
 * by name through a lazily built map from each name to its list of Property objects. The first
 * read or write that needs the map calls initPropertiesMap. That method runs the shared DAO's
 * initEntityProperties on this entity, then groups whatever getAdProperties returns by name. After
 * that, setProperty, addProperty and removeProperty change the set and the map together so they
 * stay consistent. Per-name metadata decides whether a value is stored singly or split into
 * several values on a delimiter.
 */
package com.sydalia.autodiscovery.topology;

import com.sydalia.autodiscovery.client.ADException;
import com.sydalia.autodiscovery.shared.util.ADLogger;
import com.sydalia.autodiscovery.topology.dao.ADDBContext;
import com.sydalia.autodiscovery.topology.dao.AbstractADDAOFactory;
import com.sydalia.shared.logger.Level;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * AbstractTopologyEntity is an abstract implementation of TopologyEntity interface.
 * 
 */

public abstract class AbstractTopologyEntity extends AbstractTopologyBasicEntity implements TopologyEntity, Serializable {
	
    private static final long serialVersionUID = 3289466200822935732L;

    private String m_name;

    /** All entity's properties.  */
    private Set<Property> adProperties = new HashSet<Property>();
    
    /** For each property there is a list of values. */
    private Map<String, List<Property>> m_properties = null;

	/**
	 * Creates a new <code>AbstractTopologyEntity</code> instance.
	 */
	protected AbstractTopologyEntity() {
		super();
	}

	protected AbstractTopologyEntity(
			TopologyEntity.DiscoveryStatus discoveryStatus) {
		super(discoveryStatus);
	}

	/* (non-Javadoc)
	 * @see com.sydalia.autodiscovery.topology.TopologyEntity#getServerName()
	 */
	@Override
	abstract public String getServerName();
	
	
	/* (non-Javadoc)
	 * @see com.sydalia.autodiscovery.topology.TopologyEntity#setName(java.lang.String)
	 */
	@Override
	public void setName(String name) {
		this.m_name = name;
	}

	/* (non-Javadoc)
	 * @see com.sydalia.autodiscovery.topology.TopologyEntity#getName()
	 */
	@Override
	public String getName() {
		return m_name;
	}


	/**
	 * Initializes the properties of the current entity.
	 */
	private Set<Property> getInitializedProperties() {

        ADDBContext context = null;
        try {
            // Opens its own context for each load; the finally block closes it whether or not the
            // load succeeds.
            context = AbstractADDAOFactory.getInstance().createContext();
            AbstractADDAOFactory.getInstance().getSharedDAO().initEntityProperties(context, this);
        } catch (ADException e) {
            // An ADException is only logged, not rethrown, so the map is then built from whatever
            // adProperties already holds, which may be the initial empty set.
            ADLogger.focalLogger.log(Level.WARNING, "1005182", new Object[]{this}, e);
		} finally {
            // The null check covers createContext itself failing, when there is no context to
            // close.
            if (context != null) {
                context.close();
            }
        }

		return this.getAdProperties();
	}

	public Set<Property> getAdProperties() {
		return adProperties;
	}

	@Override
	public void setAdProperties(Set<Property> properties) {
		this.adProperties = properties;
	}


	/* (non-Javadoc)
	 * @see com.sydalia.autodiscovery.topology.TopologyEntity#getProperty(java.lang.String)
	 */
	@Override
	public String getProperty(String propertyName) {
		
		String rc = null;
	
		if(m_properties == null) {
			initPropertiesMap();
		}
		
		// A name with no entry yields null, which is returned unchanged.
		List<Property> propertiesFound = m_properties.get(propertyName);
		
		if(propertiesFound != null) {
		
			EntityPropertyMetaData propertyMetaData = EntityPropertiesMetaData.getPropertyMetaData(propertyName);
			
			String delim = propertyMetaData.getDelimiter();
			
			StringBuilder sb = new StringBuilder();
			// For SET properties each value is followed by the delimiter and the result is
			// trimmed. With delimiter " " and values a and b, "a b " becomes "a b", but with
			// delimiter "," the result stays "a,b," because trim removes only whitespace.
			if(propertyMetaData.getType() == EntityPropertyMetaData.PropertyType.SET) {
				for(Property prop : propertiesFound) {
					sb.append(prop.getValue());
					sb.append(delim);				
				}
				rc = sb.toString().trim();
			} else {
				// For other types only the first stored value is returned, in insertion order.
				rc = propertiesFound.get(0).getValue();
			}
		}
		return rc;
	}

	/**
	 * Initiates the entity's properties map where key = property name, and value
	 * is a list of property's values
	 */
	synchronized private void initPropertiesMap(){		
		// The map is assigned before loading, so later calls find it non-null and never trigger a
		// second database load, even if this load only logged a warning.
		m_properties = new HashMap<String, List<Property>>();
		
		Set<Property> properties = getInitializedProperties();
		Iterator<Property> iter = properties.iterator();
		String propertyName = null;
		List<Property> propertyValues = null;
		
		while(iter.hasNext()) {
			
			Property property = iter.next();
			propertyName = property.getName();
			
			propertyValues = m_properties.get(propertyName);
			
			// The first property seen for a name creates its list, and later ones with the same
			// name are appended, so one name can hold several values.
			if(propertyValues == null) {
				propertyValues = new ArrayList<Property>();
				m_properties.put(propertyName, propertyValues);
			
			}	
			
			propertyValues.add(property);
		}
		
	}

	/* (non-Javadoc)
	 * @see com.sydalia.autodiscovery.topology.TopologyEntity#getEntityProperties()
	 */
	@Override
	public Map<String, String> getEntityProperties() {
		if(m_properties == null) {
			initPropertiesMap();
		}
		
		Map<String, String> rc = new HashMap<String, String>();
		Set<String> propertyNames = m_properties.keySet();
		for(String propertyName : propertyNames) {
			// Each value goes through getProperty, so SET properties come back as one joined,
			// delimited string rather than a list.
			rc.put(propertyName, getProperty(propertyName));
		}
		
		return rc;
	}

	/**
	 * Drops this one Property from the cached map and from the set.
	 */
	public void removeProperty(Property property) {
		// Before the map is built there is no cache to update, so only the set is changed; an
		// emptied list is dropped so hasProperty reports false for that name.
		if(m_properties != null) {
			List<Property> values = m_properties.get(property.getName());
			if(values != null) {
				values.remove(property);
				if(values.isEmpty()) {
					m_properties.remove(property.getName());
				}
			}
		}
		adProperties.remove(property);
	}
	
	public void removePropertyByName(String propertyName) {
	    // Removes only the first matching property. The break also stops the loop right after
	    // removeProperty changes the set being iterated, which would otherwise fail on the next
	    // step.
	    for(Property property: getAdProperties()){
	        if(property.getName().equals(propertyName)){
	            this.removeProperty(property);
	            break;
	        }
	    }
	}

	public boolean hasProperty(String propertyName) {
		// Even a simple existence check triggers the database load on first use.
		if(m_properties == null) {
			initPropertiesMap();
		}
		
		return m_properties.containsKey(propertyName);
	}

	/* (non-Javadoc)
	 * @see com.sydalia.autodiscovery.topology.TopologyEntity#setProperty(java.lang.String, java.lang.String)
	 */
	@Override
	public void setProperty(String propertyName, String propertyValue) {
		handleProperty(propertyName, propertyValue, true);
	}

	/*
	 * Add a property value if type is part of the set type
	 * @param propertyName property to be added to the properties map
	 * @param propertyValue property value
	 * @param deleteBeforeAdding if TRUE deletes previous values of the specified property
	 */
	private void handleProperty(String propertyName,
			String propertyValue,
			boolean deleteBeforeAdding){
		
		// A null value is ignored entirely, so setProperty(name, null) leaves the existing values
		// in place instead of clearing them.
		if(propertyValue != null) {
			
			propertyValue = propertyValue.trim();
		
			if(m_properties == null) {
				initPropertiesMap();
			}
			List<Property> currValues = m_properties.get(propertyName);
		
			if(currValues == null) {
				currValues = new ArrayList<Property>();
				m_properties.put(propertyName, currValues);
			} 
			
			// setProperty removes the old values from both the set and this list before adding;
			// addProperty skips this and appends to them.
			if(deleteBeforeAdding) {
				adProperties.removeAll(currValues);
				currValues.clear();
			}
			
			EntityPropertyMetaData propertyMetaData = EntityPropertiesMetaData.getPropertyMetaData(propertyName);
			if(propertyMetaData.getType() == EntityPropertyMetaData.PropertyType.SINGLE_VALUE) {
				Property p = new Property(propertyName, propertyValue, this);
				adProperties.add(p);
				currValues.add(p);
			} else {			
				// split treats the delimiter as a regular expression and drops trailing empty
				// strings. For example, "a,b," with "," gives two Property objects, a and b, and
				// the parts are not trimmed individually.
				String[] values = propertyValue.split(propertyMetaData.getDelimiter());
					
				for(int i = 0; i < values.length; i++) {
					Property p = new Property(propertyName, values[i], this);
					adProperties.add(p);
					currValues.add(p);
				}
			}
		}
	}

	public void addProperty(String propertyName, String propertyValue) {
		handleProperty(propertyName, propertyValue, false);
	}
}
