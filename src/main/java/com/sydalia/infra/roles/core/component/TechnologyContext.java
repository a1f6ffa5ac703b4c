/*
 * Holds the technologies a permission component applies to, parsed from a semicolon-separated list
 * of technology ids, plus the flag telling callers to test partial permission. A "*" token marks
 * the context as covering every technology; I3PermissionComponent then checks the permission by
 * resource type instead of per resource, and toTechnologyResources returns every technology
 * resource. Otherwise each id is resolved once, at construction, to a ResourceTechnology and kept
 * by its key value.
 */
package com.sydalia.infra.roles.core.component;

import com.sydalia.shared.exception.PssInternalException;
import com.sydalia.shared.util.roles.core.resources.Resource;
import com.sydalia.shared.util.roles.core.resources.ResourceTechnology;
import com.sydalia.shared.util.roles.core.resources.types.ResourceTypeTechnology;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.StringTokenizer;

public class TechnologyContext
{
    // member data
    //
    private HashMap<String, ResourceTechnology>    m_technologies = new HashMap<String, ResourceTechnology>();
    private String                          m_technologiesContext;
    /**
     * Once true, contains always answers true and the technologies map is no longer consulted.
     */
    private boolean                         m_anyTechnology;
    private boolean                         m_partial;
    
    
    // static fields
    //
    private static final String DELIMITER = ";";    
    
  
    /**
     * C'tor
     * 
     * @param technologiesContext
     * @param partial
     * @throws PssInternalException
     */
    public TechnologyContext(String technologiesContext, boolean partial) throws PssInternalException
    {
        m_technologiesContext = technologiesContext;
        m_anyTechnology = false;
        m_partial = partial;
        setTechnologies();
    }
    
    
    /**
     * Set technologies
     * 
     * @throws PssInternalException
     */
    private void setTechnologies() throws PssInternalException
    {
        StringTokenizer technologiesTokenizer = new StringTokenizer(m_technologiesContext, DELIMITER);
        while (technologiesTokenizer.hasMoreTokens())
        {
            String technology = technologiesTokenizer.nextToken();
            // Tokens after "*" are never resolved: for "A;*;B", A is looked up and stored, B is
            // skipped.
            if (technology.equals("*")) 
            {
                m_anyTechnology = true;
                break;
            }
            
            ResourceTechnology resourceTechnology = (ResourceTechnology) ResourceTypeTechnology.getInstance().getResourceById(technology);
            // Keyed by the resource's key value, which is what contains compares against; repeated
            // ids collapse into one entry.
            m_technologies.put(resourceTechnology.getKeyValue(), resourceTechnology);
        }
    }
    
    
    /**
     * Checks whether the technology is part of this context
     * 
     * @param technology
     * @return - T/F
     */
    public boolean contains(String technology)
    {
        if (m_anyTechnology)
        {
            return true;
        }
        else
        {
            // The argument must be a key value as stored above, not necessarily the raw token from
            // the context string.
            return m_technologies.containsKey(technology);
        }
    }
    
    
    /**
     * Any technology
     * 
     * @return - T:F
     */
    public boolean anyTechnology()
    {
        return m_anyTechnology;
    }
    
    
    /**
     * Check partial
     * 
     * @return - T:F
     */
    public boolean checkPartial()
    {
        // Fixed at construction; it only tells callers which permission check to run and does not
        // change how technologies are resolved.
        return m_partial;
    }

    
    /**
     * To technology resources
     * 
     * @return LinkedList<Resource<?>>
     */
    public LinkedList<Resource<?>> toTechnologyResources() throws PssInternalException
    {
        if (m_anyTechnology)
        {
            // With "*" the stored map is bypassed and the full technology resource list is
            // returned.
            return ResourceTypeTechnology.getInstance().getResources();
        }
        
        // A new list over the map values, in HashMap order; an empty context string gives an empty
        // list, so a per-technology check finds no match.
        return new LinkedList<Resource<?>>(m_technologies.values());
    }
}
