package com.sydalia.shared.util.roles.core.resources;

import com.sydalia.infra.main.core.threads.MainThread;
import com.sydalia.shared.exception.InfraException;
import com.sydalia.shared.exception.PssInternalException;
import com.sydalia.shared.util.roles.core.resources.types.ResourceType;
import com.sydalia.shared.util.roles.core.resources.types.ResourceTypeApptier;
import com.sydalia.shared.util.roles.core.resources.types.ResourceTypeEnvironment;
import com.sydalia.shared.util.roles.core.resources.types.ResourceTypeInstance;
import com.sydalia.shared.util.roles.core.resources.types.ResourceTypeProxy;
import com.sydalia.shared.util.roles.core.resources.types.ResourceTypeTechnology;
import com.sydalia.shared.util.string.EnhancedString;

import java.util.HashMap;
import java.util.LinkedList;

/**
 * Implements a resources factory - object that creates all resources on system.<br>
 * New resource types are added by modifying the {@link #m_reosurcesTypes} map while constructor.
 * <p>
 * The main methods allows to load and produce resources and resource types 
 * .<br>
 */

public class ResourcesFactory
	{
	/**
	 * One factory for the main thread and one for all others. Each holds the type singletons that
	 * getInstance returns on the side that built it.
	 */
	private static volatile ResourcesFactory m_instanceMain = null;
	private static volatile ResourcesFactory m_instanceProxy = null;
	private HashMap<String,ResourceType>	 	m_reosurcesTypes;

	
	private ResourcesFactory()
		{
		// Keys are uppercase type names, and lookups upper-case the requested id, so "apptier"
		// finds the APPTIER entry.
		m_reosurcesTypes = new HashMap<String,ResourceType>();
		m_reosurcesTypes.put("PROXY",ResourceTypeProxy.getInstance());
		m_reosurcesTypes.put("TECHNOLOGY",ResourceTypeTechnology.getInstance());
		m_reosurcesTypes.put(ResourceTypeEnvironment.KEY,ResourceTypeEnvironment.getInstance());
		m_reosurcesTypes.put(ResourceTypeApptier.KEY,ResourceTypeApptier.getInstance());
		m_reosurcesTypes.put("INSTANCE",ResourceTypeInstance.getInstance());
		}
	
	/**
	 * The side is decided on every call. Synchronization stops two threads on the same side from
	 * both building a factory.
	 */
	private static synchronized ResourcesFactory getInstance() throws PssInternalException
		{
		if(MainThread.isMainThread())
			{
			if(m_instanceMain == null)
				m_instanceMain = new ResourcesFactory();
			return m_instanceMain;
			}
		else
			{
			if(m_instanceProxy == null)
				m_instanceProxy = new ResourcesFactory();
			return m_instanceProxy;
			}
		}
	
	/**
	 * This function clear cache, it should be used automatically by factory and only 
	 * in rare cases by users.
	 * 
	 * @throws PssInternalException
	 */
	public static void clearCache() throws PssInternalException
		{
		getInstance().clearResourcesCache();
		}
	
	/**
	 * This function clear cache, it should be used automatically by factory and only 
	 * in rare cases by users.
	 * 
	 * @throws PssInternalException
	 */
	private void clearResourcesCache() throws PssInternalException
		{
		// Goes through the public clearCache, which checks that the caller is on the same side as
		// the one that built each type.
		for(ResourceType resourceType : m_reosurcesTypes.values())
			resourceType.clearCache();
		}
	
	/**
	 * Produces a resource type by its key. 
	 * 
	 * @param resourceTypeId  the key of the resource type to produce
	 * @param mandatory if this flag is true, this function will throw an exception of invalid resource key.<br>
	 * meaning that it will always return a non null object !<br>
	 * If mandatory is false and the requested resource doesn't exists it will return null.
	 * @return the resource type ("TECHNOLOGY", "ENVIRONMENT", ...) that the resource is of
	 * @throws PssInternalException if the resource does not exist, and mandatory is true.
	 */
	public static ResourceType produce(String resourceTypeId,boolean mandatory) throws PssInternalException
		{
		return getInstance().getResourceType(resourceTypeId,mandatory);
		}
	
	/**
	 * Produces a resource type by its key. 
	 * 
	 * @param resourceTypeId  the key of the resource type to produce
	 * @return the resource type ("TECHNOLOGY", "ENVIRONMENT", ...) that the resource is of
	 * @throws PssInternalException if the resource type does not exist.
	 */
	public static ResourceType produce(String resourceTypeId) throws PssInternalException
		{
		return getInstance().getResourceType(resourceTypeId,true);
		}
	
	/**
	 * Produces an actual resource object by its resource type key and resource id key.
	 * 
	 * @param resourceTypeId the resource type key
	 * @param resourceId the resource id key 
	 * @return the resource object that was produced. Never returns null, 
	 * if the resource does not exist this function throws an exception.<br>
	 * If resourceId is null or empty string it is treated as the invalid resource key.
	 * @throws PssInternalException 
	 */
	public static Resource<?> produce(String resourceTypeId,String resourceId) throws PssInternalException
		{
		// The type lookup is mandatory, so this never works on null. The id is then resolved by
		// the type's own getResourceById, which apptier and environment override.
		ResourceType resourceType = produce(resourceTypeId);
		return resourceType.getResourceById(resourceId);
		}
	
	private ResourceType getResourceType(String resourceTypeId,boolean mandatory) throws PssInternalException
		{
		ResourceType resourceType = m_reosurcesTypes.get(EnhancedString.upper(resourceTypeId));
		if(resourceType != null)
			return resourceType;
		else if(mandatory)
			{
			// The parameter keeps the id exactly as given, not upper-cased.
			InfraException e = new InfraException(17857, "invalid resource type '" + resourceTypeId + "'");
			e.setParameter("resource-type", resourceTypeId);
			throw e;
			}
		else
			return null;
		}
	
	/**
	 * Gets all existing resource types.
	 * 
	 * @return list of all resource types.
	 */
	public static LinkedList<ResourceType> getAllResourceTypes() throws PssInternalException
		{
		// Returns a new list, so callers may change it without touching the map. Order follows
		// HashMap iteration, not the order entries were put.
		return new LinkedList<ResourceType>(getInstance().m_reosurcesTypes.values());
		}
	
	/**
	 * Loads the data of all resource types.<br>
	 * The data is cache in the memory.<br>
	 * @throws PssInternalException
	 */
	public static void load() throws PssInternalException
		{
		// Each load checks the operation mode, so this must run on the same side that built the
		// factory.
		for(ResourceType resourcetype : getInstance().m_reosurcesTypes.values())
			resourcetype.load();
		}
	}
