/*
 * Holds an in-memory picture of which monitored instances are linked to which environments, and
 * which of those environments and instances take part in transaction-coloring or PeopleSoft/Tuxedo
 * correlation. getInstance builds it once from a database query, and each row goes through
 * addToCache. After that, connectInstanceToEnvironment and disconnectInstanceFromEnvironment keep
 * it current. The two link maps are kept as mirror images, and the four category sets are answered
 * by the is... lookups. clearCache drops the shared instance, so the next getInstance reloads
 * everything from the database.
 */
package com.sydalia.infra.sitemap.core;

import com.sydalia.dotnet.setup.components.RegisteredProductDotNet;
import com.sydalia.infra.main.core.threads.MainThread;
import com.sydalia.insight.setup.components.RegisteredProductInsight;
import com.sydalia.insight.smartlink.correlation.CorrelationPeopleSoftOrTuxedo;
import com.sydalia.insight.smartlink.correlation.CorrelationTransactionColoring;
import com.sydalia.j2ee.setup.components.RegisteredProductJ2ee;
import com.sydalia.oracle.setup.components.RegisteredProductOracle;
import com.sydalia.shared.exception.PssInternalException;
import com.sydalia.shared.util.dbms.I3DbQuery;
import com.sydalia.web.setup.components.RegisteredProductWeb;

import java.util.HashMap;
import java.util.HashSet;

public class SmartLinkCache
{
	/**
	 * Shared instance; it stays null until the first getInstance call and again after clearCache.
	 */
	private static volatile SmartLinkCache	m_instance	= null;

	private HashSet<Integer>							m_transactionColoringInstances = new HashSet<Integer> (); 
	private HashSet<Integer>							m_peopleSoftOrTuxedoInstances = new HashSet<Integer> (); 

	private HashSet<Integer>							m_transactionColoringEnvironments = new HashSet<Integer> (); 
	private HashSet<Integer>							m_peopleSoftOrTuxedoEnvironments = new HashSet<Integer> (); 

	/**
	 * Environment id to the ids of its linked instances; it mirrors m_instanceEnvironments, so
	 * every link is recorded in both maps.
	 */
	private HashMap<Integer, HashSet<Integer>>	m_environmentInstances = new HashMap<Integer, HashSet<Integer>> (); 
	private HashMap<Integer, HashSet<Integer>>	m_instanceEnvironments = new HashMap<Integer, HashSet<Integer>> ();

	/**
	 * Last technology code recorded for each instance; disconnectInstanceFromEnvironment never
	 * removes entries here.
	 */
	private HashMap<Integer, String>				m_instanceTechnology = new HashMap<Integer, String> ();

	private SmartLinkCache () throws PssInternalException
	{
		init ();
	}
	
	private void init () throws PssInternalException
	{
		// Each row of the query adds one environment-instance link, so an instance on several
		// environments appears in several rows.
		I3DbQuery query = new I3DbQuery ("GetEnvironmentsAndInstances", "in_smartlink_cache.xml");
		
		while (query.skipToNextRow() == true)
		{
			HashMap<String, String> row = query.getCurrentRowValues();
		
			Integer				environmentId = Integer.parseInt(row.get("ENVIRONMENT_ID"));
			String			 	correlationType = row.get("CORRELATION_TYPE");
			Integer				instanceId = Integer.parseInt(row.get("INSTANCE_ID"));
			String				instanceTechinology = row.get("INSTANCE_TECHNOLOGY");
			
			addToCache(environmentId, correlationType, instanceId, instanceTechinology);
		}
	}
	
	/**
	 * Example: rows (env 5, transaction coloring, instance 9) and (env 6, another type, instance
	 * 9) give instance 9 the environments {5, 6}. Environment 5 and instance 9 go into the
	 * coloring sets, and environment 6 goes into neither set. Unlike connectInstanceToEnvironment,
	 * the instance's technology is not checked here.
	 */
	private void addToCache (Integer environmentId, String correlationType, Integer instanceId, String instanceTechnology)
	{
		if (m_instanceEnvironments.containsKey(instanceId) == false)
		{
			m_instanceEnvironments.put (instanceId, new HashSet<Integer>());
		}
		m_instanceEnvironments.get(instanceId).add(environmentId);
		
		if (m_environmentInstances.containsKey(environmentId) == false)
		{
			m_environmentInstances.put (environmentId, new HashSet<Integer>());
		}
		m_environmentInstances.get(environmentId).add(instanceId);
		
		if (new CorrelationTransactionColoring().equals(correlationType))
		{
			m_transactionColoringEnvironments.add (environmentId);
			m_transactionColoringInstances.add (instanceId);
		}
				
		if (new CorrelationPeopleSoftOrTuxedo().equals(correlationType))
		{
			m_peopleSoftOrTuxedoEnvironments.add (environmentId);
			m_peopleSoftOrTuxedoInstances.add (instanceId);
		}
				
		// One technology per instance; a later row for the same instance overwrites the value from
		// an earlier row.
		m_instanceTechnology.put(instanceId, instanceTechnology);
	}
	
	public static synchronized SmartLinkCache getInstance () throws PssInternalException
	{
		// The main-thread check runs before the cache is built or returned, so callers on any
		// other thread are stopped here.
		MainThread.verifyMainThread ();

		if (m_instance == null)
		{
			m_instance = new SmartLinkCache ();
		}
	
		return m_instance;
	}
	
	public static synchronized void clearCache () throws PssInternalException
	{
		// Only the reference is dropped; holders of the old object keep using its old data, while
		// the next getInstance runs a fresh database load.
		m_instance = null;
	}
	
	public boolean isTransactionColoringInstance (int instanceId)
	{
		return m_transactionColoringInstances.contains(instanceId);
	}
	
	public boolean isPeopleSoftOrTuxedoInstance (int instanceId)
	{
		return m_peopleSoftOrTuxedoInstances.contains(instanceId);
	}
	
	public boolean isSmartLinkEnvironment (int environmentId)
	{
		// True when the environment is in either correlation set.
		return isPeopleSoftOrTuxedoEnvironment (environmentId) || isTransactionColoringEnvironment (environmentId);
	}
	
	public boolean isTransactionColoringEnvironment (int environmentId)
	{
		return m_transactionColoringEnvironments.contains(environmentId);
	}

	public boolean isPeopleSoftOrTuxedoEnvironment (int environmentId)
	{
		return m_peopleSoftOrTuxedoEnvironments.contains(environmentId);
	}

	/**
	 * If the environment is unknown or the link does not exist, the method returns without
	 * changes. Otherwise the link is removed from both maps, and the instance leaves a category
	 * set only when no remaining environment of that category still holds it. Example: instance 9
	 * is on PeopleSoft environments 5 and 7; disconnecting it from 5 leaves a count of 1
	 * (environment 7), so it stays a PeopleSoft/Tuxedo instance.
	 */
	public void disconnectInstanceFromEnvironment (int environmentId, int instanceId)
	{
		// check environmentId is in cache
		if (m_environmentInstances.containsKey(environmentId) == false)
		{
			return;
		}
		
		// check if instance is connected to environment
		HashSet<Integer> environmentInstances = m_environmentInstances.get(environmentId);
		if (environmentInstances.contains(instanceId) == false)
		{
			return;
		}
		
		// remove the link between the environment and the instance in both directions
		environmentInstances.remove (instanceId);
		if (m_instanceEnvironments.containsKey(instanceId))
		{
			m_instanceEnvironments.get (instanceId).remove(environmentId);
		}
		
		// remove instance from peoplesoft and transaction coloring in this order
		if (isPeopleSoftOrTuxedoEnvironment (environmentId))
		{
			// check if there are other peoplesoft or tuxedo environments connected to this instance
			if (countInstancePeopleSoftOrTuxedoEnvironments(instanceId) == 0)
			{
				m_peopleSoftOrTuxedoInstances.remove (instanceId);
			}
		}
		
		if (isTransactionColoringEnvironment (environmentId))
		{
			// check if there are other transaction coloring environments connected to this instance
			if (countInstanceTransactionColoringEnvironments(instanceId) == 0)
			{
				m_transactionColoringInstances.remove (instanceId);
			}
		}
	}
	
	/**
	 * The count runs over the instance's environments after the link being removed is already
	 * gone, so a zero means no other coloring environment remains.
	 */
	private int countInstanceTransactionColoringEnvironments (int instanceId)
	{
		int counter = 0;
		
		for (Integer environmentId : m_instanceEnvironments.get(instanceId))
		{
			if (isTransactionColoringEnvironment (environmentId))
			{
				counter++;
			}
		}
		
		return counter;
	}
	
	private int countInstancePeopleSoftOrTuxedoEnvironments (int instanceId)
	{
		int counter = 0;
		
		for (Integer environmentId : m_instanceEnvironments.get(instanceId))
		{
			if (isPeopleSoftOrTuxedoEnvironment (environmentId))
			{
				counter++;
			}
		}
		
		return counter;
	}
	
	/**
	 * The link is always recorded in both directions, and any earlier technology is replaced. The
	 * instance joins a category set only when both its technology and the environment qualify.
	 * Example: a J2EE instance on a PeopleSoft environment joins the PeopleSoft/Tuxedo set, while
	 * an Oracle instance on a coloring-only environment joins no set.
	 */
	public void connectInstanceToEnvironment (int environmentId, int instanceId, String instanceTechnology)
	{
		if (m_environmentInstances.containsKey(environmentId) == false)
		{
			m_environmentInstances.put (environmentId, new HashSet<Integer>());
		}
		
		if (m_instanceEnvironments.containsKey(instanceId) == false)
		{
			m_instanceEnvironments.put (instanceId, new HashSet<Integer>());
		}
	
		m_instanceEnvironments.get(instanceId).add(environmentId);
		m_environmentInstances.get(environmentId).add(instanceId);
		
		m_instanceTechnology.put (instanceId, instanceTechnology);

		// check if instance is transaction coloring technology
		if (isTransactionColoringTechnology (instanceTechnology) &&
			 isTransactionColoringEnvironment (environmentId))
		{
			m_transactionColoringInstances.add (instanceId);
		}
		
		// check if instance is peoplesoft or tuxedo technology
		if (isPeopleSoftOrTuxedoTechnology (instanceTechnology) &&
			 isPeopleSoftOrTuxedoEnvironment (environmentId))
		{
			m_peopleSoftOrTuxedoInstances.add (instanceId);
		}
	}
	
	/**
	 * True when any instance of PeopleSoft/Tuxedo technology in this environment is also linked to
	 * a different PeopleSoft/Tuxedo environment. Example: environment 5 holds instance 9, and
	 * instance 9 is also on PeopleSoft environment 7, so the result is true; if 7 were its only
	 * other environment and it were coloring-only, the result is false.
	 */
	public boolean isEnvironmentInstancesConnectedToOtherPeopleSoftOrTuxedo (Integer environmentId)
	{
		// check environmentId is in cache
		if (m_environmentInstances.containsKey(environmentId) == false)
		{
			return false;
		}
		
		// go over all instances in environment and check for peoplesoft or tuxedo
		// for each instance, check if it has other environments
		// for each such environment, if it is peoplesoft or tuxedo return true
		for (Integer instanceId : m_environmentInstances.get(environmentId))
		{
			// check if instance is peoplesoft or tuxedo technology
			if (isPeopleSoftOrTuxedoTechnology (m_instanceTechnology.get(instanceId)) == false)
			{
				continue;
			}
			
			for (Integer instanceEnvironmentId : m_instanceEnvironments.get(instanceId))
			{
				// skip current environment
				if (instanceEnvironmentId.equals(environmentId))
				{
					continue;
				}
				
				if (isPeopleSoftOrTuxedoEnvironment (instanceEnvironmentId))
				{
					return true;
				}
			}
		}
		
		return false;
	}

	/**
	 * Same walk as the PeopleSoft/Tuxedo check, but for transaction-coloring technology and
	 * environments.
	 */
	public boolean isEnvironmentInstancesConnectedToOtherTransactionColoring (Integer environmentId)
	{	
		if (m_environmentInstances.containsKey(environmentId) == false)
		{
			return false;
		}
		
		for (Integer instanceId : m_environmentInstances.get(environmentId))
		{
			// check if instance is transaction coloring technology
			if (isTransactionColoringTechnology (m_instanceTechnology.get(instanceId)) == false)
			{
				continue;
			}
			
			for (Integer instanceEnvironmentId : m_instanceEnvironments.get(instanceId))
			{
				// skip current environment
				if (instanceEnvironmentId.equals(environmentId))
				{
					continue;
				}
				
				if (isTransactionColoringEnvironment (instanceEnvironmentId))
				{
					return true;
				}
			}
		}
		
		return false;
	}
	
	public boolean isSmartLinkInstance (Integer instanceId)
	{
		// True for any instance that was ever loaded or connected, including one later
		// disconnected from all environments.
		return m_instanceTechnology.containsKey (instanceId);
	}

	/**
	 * J2EE and .NET qualify here and also in isPeopleSoftOrTuxedoTechnology.
	 */
	public static boolean isTransactionColoringTechnology (String technologyCode)
	{
		return ((RegisteredProductDotNet.TECHNOLOGY_DOTNET.equals(technologyCode)) ||
				  (RegisteredProductJ2ee.TECHNOLOGY_J2EE.equals(technologyCode)) ||
				  (RegisteredProductWeb.TECHNOLOGY_WEB.equals(technologyCode)));
	}
	
	public static boolean isPeopleSoftOrTuxedoTechnology (String technologyCode)
	{
		return ((RegisteredProductOracle.TECHNOLOGY_ORACLE.equals(technologyCode)) ||
				 (RegisteredProductJ2ee.TECHNOLOGY_J2EE.equals(technologyCode)) ||
				 (RegisteredProductInsight.TECHNOLOGY_TUXEDO.equals(technologyCode)) ||
				 (RegisteredProductDotNet.TECHNOLOGY_DOTNET.equals(technologyCode)));
	}
}
