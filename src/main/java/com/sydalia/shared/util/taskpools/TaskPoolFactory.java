/*
 * Creates TaskPool instances, either from given settings or from a per-product registry tree in
 * which each child element names one pool and holds its settings. Each product code's tree is
 * fetched once and kept in a static table shared by all factories, so later lookups for that
 * product skip the registry.
 */
package com.sydalia.shared.util.taskpools;

import com.sydalia.shared.exception.InfraException;
import com.sydalia.shared.exception.PssInternalException;
import com.sydalia.shared.registry.QuickRegistry;

import java.util.Hashtable;

import org.jdom.Element;

public class TaskPoolFactory
{
     private String m_productCode;

    /**
     * Keyed by product code and never cleared, so registry changes made after a product's first
     * load are not seen here.
     */
    private static Hashtable<String, Element> m_productSettings = new Hashtable<String, Element>();


	public TaskPoolFactory(String productCode)
	{
		m_productCode = productCode;
	}

	public TaskPoolInterface createNewPool(TaskPoolSettings settings)
        throws PssInternalException
	{
		// The returned pool is not started; tasks added before start only wait in its queue.
		TaskPool pool = new TaskPool(settings);
		return pool;
	}

	public TaskPoolInterface loadFromRegistry(String taskPoolid) 
		throws PssInternalException
    {
    	Element registrySettings = loadRegistrySettings();
        if (registrySettings == null)
        {
        	throw new InfraException(null, "settings for product (" + m_productCode + ") not found");
        }
     
        // The pool id must match a child element's name under the product node exactly.
        Element poolData = registrySettings.getChild(taskPoolid);
        if (poolData == null)
        {
	        throw new InfraException(null, "settings for pool (" + taskPoolid + ") for product (" 
        		+ m_productCode + ") not found");
        }

        TaskPoolSettings settings = new TaskPoolSettings(poolData);
        return createNewPool(settings);
    }


    private Element loadRegistrySettings() throws PssInternalException
        
    {
        Element registrySettings = m_productSettings.get(m_productCode);
        if (registrySettings != null)
        {
            return registrySettings;
        }
        
        try
        {
        
            String regPath = "/registry/products/infrastructure/taskpools/products/" +
            m_productCode;
            registrySettings = QuickRegistry.getTree(regPath, "./infra/taskpool/cache_" + m_productCode + ".xml");
            
            m_productSettings.put(m_productCode, registrySettings);
            return registrySettings;
        }
        catch (InfraException e)
        {
        		throw new InfraException(e, "failed getting settings");
        }
    }

 
}
