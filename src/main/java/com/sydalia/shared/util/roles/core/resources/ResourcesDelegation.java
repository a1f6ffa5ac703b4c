/*
 * Answers delegation questions between environments, apptiers and instances by looking up
 * composite string keys in cached sets loaded from database queries. Each relation keeps two sets,
 * one used when MainThread reports the main thread and one for every other thread, so each side
 * loads and clears its own copy. The three public checks build a key and ask the matching getter,
 * which loads its set lazily on first use. clearCache empties the calling side's sets so the next
 * lookup reloads them, and load fills all three ahead of time.
 */
package com.sydalia.shared.util.roles.core.resources;

import com.sydalia.infra.main.core.threads.MainThread;
import com.sydalia.shared.util.dbms.I3DbResultSetQuery;
import com.sydalia.shared.exception.InfraException;
import com.sydalia.shared.exception.PssInternalException;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Set;

public class ResourcesDelegation
	{
	/**
	 * Sets hold keys in the same form the public checks build, for example "name-id".
	 */
	private static volatile Set<String> m_environmentInstanceMapMain = new HashSet<String>();
	private static volatile Set<String>	m_environmentInstanceMapProxy = new HashSet<String>();
	
	private static volatile Set<String> m_environmentApptierMapMain = new HashSet<String>();
	private static volatile Set<String>	m_environmentApptierMapProxy = new HashSet<String>();
	
	private static volatile Set<String> m_apptierInstanMapMain = new HashSet<String>();
	private static volatile Set<String>	m_apptierInstanMapProxy = new HashSet<String>();
	
	public static void clearCache()
		{
		// The main thread clears its sets in place under their locks, while other threads swap in
		// new empty sets; either way the next getter call sees size zero and reloads.
		if(MainThread.isMainThread())
			{
			synchronized(m_apptierInstanMapMain)
				{
				m_apptierInstanMapMain.clear();
				}
			synchronized(m_environmentInstanceMapMain)
				{
				m_environmentInstanceMapMain.clear();
				}
			synchronized(m_environmentApptierMapMain)
				{
				m_environmentApptierMapMain.clear();
				}
			}
		else
			{
			m_apptierInstanMapProxy = new HashSet<String>();
			m_environmentInstanceMapProxy = new HashSet<String>();
			m_environmentApptierMapProxy = new HashSet<String>();
			}
		}
	
	public static boolean isEnvironmentDelegatesApptier(String environmentName, Integer apptierId) throws PssInternalException
		{
		// For environment "PROD" and apptier 7 the key is "PROD-7"; a null apptierId throws
		// NullPointerException from toString.
		return getEnvironmentApptierMap().contains(environmentName + "-" + apptierId.toString());
		}
	
	public static boolean isEnvironmentDelegatesInstance(String environmentName,Integer instanceId) throws PssInternalException
		{
		return getEnvironmentInstanceMap().contains(environmentName + "-" + instanceId.toString());
		}
	
	public static boolean isApptierDelegatesInstance(Integer apptierId,Integer instanceId) throws PssInternalException
		{
		// Both ids are joined with a hyphen, so apptier 3 and instance 12 give "3-12".
		return getApptierInstanceMap().contains(apptierId.toString() + "-" + instanceId.toString());
		}
	
	private static Set<String> getEnvironmentInstanceMap() throws PssInternalException
		{
		if(MainThread.isMainThread())
			{
			// An empty set counts as not loaded, so a query that returns no rows is run again on
			// each lookup.
			if(m_environmentInstanceMapMain.size() == 0)
				m_environmentInstanceMapMain = loadResourcesDelegateDelagate("environmentDelegatesInstance");
			return m_environmentInstanceMapMain;
			}
		else
			{
			if(m_environmentInstanceMapProxy.size() == 0)
				m_environmentInstanceMapProxy = loadResourcesDelegateDelagate("environmentDelegatesInstance");
			return m_environmentInstanceMapProxy;
			}
		}
	
	private static Set<String> getApptierInstanceMap() throws PssInternalException
		{
		if(MainThread.isMainThread())
			{
			if(m_apptierInstanMapMain.size() == 0)
				m_apptierInstanMapMain = loadResourcesDelegateDelagate("apptierDelegatesInstance");
			return m_apptierInstanMapMain;
			}
		else
			{
			if(m_apptierInstanMapProxy.size() == 0)
				m_apptierInstanMapProxy = loadResourcesDelegateDelagate("apptierDelegatesInstance");
			return m_apptierInstanMapProxy;
			}
		}
	
	private static Set<String> getEnvironmentApptierMap() throws PssInternalException
		{
		if(MainThread.isMainThread())
			{
			if(m_environmentApptierMapMain.size() == 0)
				m_environmentApptierMapMain = loadResourcesDelegateDelagate("environmentDelegatesApptier");
			return m_environmentApptierMapMain;
			}
		else
			{
			if(m_environmentApptierMapProxy.size() == 0)
				m_environmentApptierMapProxy = loadResourcesDelegateDelagate("environmentDelegatesApptier");
			return m_environmentApptierMapProxy;
			}
		}
	
	private static Set<String> loadResourcesDelegateDelagate(String queryName) throws PssInternalException
		{
		HashMap<String, String> row;
		I3DbResultSetQuery query;
		Set<String> resouceDelegation = new HashSet<String>();
		try
			{
			// The query name picks one of three queries defined in in_resources_delegation.xml.
			query = new I3DbResultSetQuery(queryName,"in_resources_delegation.xml");
			try
				{
				while((row = query.getNext()) != null)
					{
					// Only the RESOURCE_KEY column is kept, and duplicate keys collapse into one
					// entry.
					resouceDelegation.add(row.get("RESOURCE_KEY"));
					}
				return resouceDelegation;
				}
			catch(PssInternalException e)
				{
				throw e;
				}
			finally
				{
				// The query is freed whether the rows were read fully or reading failed.
				query.free();
				}
			}
		catch(PssInternalException e)
			{
			// Failures from creating or reading the query are rethrown as an InfraException
			// wrapping the cause.
			InfraException infraException = new InfraException(e, "resource delegation load failed");
			throw infraException;
			}
		}
	
	public static void load() throws PssInternalException
		{
		// Each getter fills its set only if empty, so calling load again does not reload filled
		// sets.
		getApptierInstanceMap();
		getEnvironmentApptierMap();
		getEnvironmentInstanceMap();
		}
	}
