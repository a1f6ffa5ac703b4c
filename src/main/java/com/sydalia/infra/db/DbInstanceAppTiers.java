/*
 * Loads lists of instance-to-app-tier links from one query file, selected by instance, by app
 * tier, by environment or with no filter, and derives instance and app tier sets from a loaded
 * list. Every loader creates a result-set query, turns each row into an EnhancedDbInstanceApptier
 * and frees the query in a finally block. The instance loaders can drop per-user links.
 * deleteAllByApptier combines the app tier loader with each link's delete.
 */
package com.sydalia.infra.db;

import com.sydalia.infra.parameters.Parameters;
import com.sydalia.shared.exception.PssInternalException;
import com.sydalia.shared.util.dbms.I3DbResultSetQuery;

import java.util.HashMap;
import java.util.LinkedList;

/**
 * Holds the enhanced link type, so callers can use isPerUser and the other added members on each
 * element; the order follows the query's rows.
 */
public class DbInstanceAppTiers extends LinkedList<EnhancedDbInstanceApptier>
{
	private final static String	QUERIES_FILE	= "in_db_instance_apptiers.xml";

	/**
	 * The default view skips per-user links; loadByInstanceIncludingUsersSpecific keeps them.
	 */
	public static DbInstanceAppTiers loadByInstance(DbInstance dbInstance) throws PssInternalException
	{
		return loadByInstance(dbInstance, false);
	}
	
	public static DbInstanceAppTiers loadByInstanceIncludingUsersSpecific(DbInstance dbInstance) throws PssInternalException
	{
		return loadByInstance(dbInstance, true);
	}

	private static DbInstanceAppTiers loadByInstance(DbInstance dbInstance, boolean includingUsersSpecific) throws PssInternalException
	{
		DbInstanceAppTiers dbInstanceAppTiers = new DbInstanceAppTiers();
		Parameters queryParameters = new Parameters();
		queryParameters.setParameter(DbInstanceAppTier.INSTANCE, dbInstance.getId());
		
		I3DbResultSetQuery query = new I3DbResultSetQuery("GetInstanceApptiersByInstanceId", QUERIES_FILE, queryParameters, null);
		try
		{
			HashMap<String, String> row;
			while ((row = query.getNext()) != null)
			{
				EnhancedDbInstanceApptier dbInstanceAppTier = new EnhancedDbInstanceApptier(row);
				
				// Per-user links are skipped only when the caller did not ask for them; every
				// other row is kept.
				if ((!includingUsersSpecific) && dbInstanceAppTier.isPerUser())
				{
					continue;
				}
				
				dbInstanceAppTiers.add(dbInstanceAppTier);
			}
		}
		finally
		{
			// Freed in finally so that a failing row conversion still frees the query.
			query.free();
		}
		
		return (dbInstanceAppTiers);
	}

	public static DbInstanceAppTiers loadByAppTier(DbAppTier dbAppTier) throws PssInternalException
	{
		DbInstanceAppTiers dbInstanceAppTiers = new DbInstanceAppTiers();
		Parameters queryParameters = new Parameters();
		queryParameters.setParameter(DbInstanceAppTier.APPTIER, dbAppTier.getId());
		
		I3DbResultSetQuery query = new I3DbResultSetQuery("GetInstanceApptiersByApptierId", QUERIES_FILE, queryParameters, null);
		try
		{
			HashMap<String, String> row;
			while ((row = query.getNext()) != null)
			{
				EnhancedDbInstanceApptier dbInstanceAppTier = new EnhancedDbInstanceApptier(row);
				dbInstanceAppTiers.add(dbInstanceAppTier);
			}
		}
		finally
		{
			query.free();
		}
		
		return (dbInstanceAppTiers);
	}

	
	public static DbInstanceAppTiers loadAll() throws PssInternalException
	{
		return (loadByQuery("GetSystemInstanceApptiersAll"));
	}

	/**
	 * Shared loader for queries without parameters, used by loadAll and loadAllIncludeDeleted;
	 * only the query name differs between them.
	 */
	private static DbInstanceAppTiers loadByQuery(String queryName) throws PssInternalException
	{
		DbInstanceAppTiers dbInstanceAppTiers = new DbInstanceAppTiers();
		
		I3DbResultSetQuery query = new I3DbResultSetQuery(queryName, QUERIES_FILE);
		try
		{
			HashMap<String, String> row;
			while ((row = query.getNext()) != null)
			{
				EnhancedDbInstanceApptier dbInstanceAppTier = new EnhancedDbInstanceApptier(row);
				dbInstanceAppTiers.add(dbInstanceAppTier);
			}
		}
		finally
		{
			query.free();
		}
		
		return (dbInstanceAppTiers);
	}
	
	public static DbInstanceAppTiers loadAllIncludeDeleted() throws PssInternalException
	{
		return (loadByQuery("GetInstanceApptiersAllIncludeDeleted"));
	}
	
	
	/**
	 * LinkedList.getFirst throws NoSuchElementException on an empty list, so call this only when
	 * at least one link was loaded.
	 */
	public DbAppTier getFirstAppTier() throws PssInternalException
	{
		return getFirst().getAppTier();
	}

	/**
	 * Loads every link of the app tier and deletes them one by one; an EnhancedDbApptier is
	 * accepted where loadByAppTier expects a DbAppTier.
	 */
	public static void deleteAllByApptier(EnhancedDbApptier apptier) throws PssInternalException
	{
		LinkedList<EnhancedDbInstanceApptier> apptierInstances = loadByAppTier(apptier);
		for (DbInstanceAppTier instanceApptier : apptierInstances)
		{
			instanceApptier.delete();
		}
	}


	public static DbInstanceAppTiers loadByEnvironment(EnhancedDbEnvironment environment) throws PssInternalException
	{
		DbInstanceAppTiers dbInstanceAppTiers = new DbInstanceAppTiers();
		Parameters queryParameters = new Parameters();
		queryParameters.setParameter("ENVIRONMENT_ID", environment.getId());

		I3DbResultSetQuery query = new I3DbResultSetQuery("GetInstanceApptiersByEnvironmentId", QUERIES_FILE, queryParameters, null);
		try
		{
			HashMap<String, String> row;
			while ((row = query.getNext()) != null)
			{
				EnhancedDbInstanceApptier dbInstanceAppTier = new EnhancedDbInstanceApptier(row);
				dbInstanceAppTiers.add(dbInstanceAppTier);
			}
		}
		catch (PssInternalException e)
		{
			// Rethrown unchanged; the finally block still frees the query.
			throw e;
		}
		finally
		{
			query.free();
		}
		
		return (dbInstanceAppTiers);
	}

	/**
	 * Adds instances through addIfNotExists, so an instance linked to several app tiers is subject
	 * to that method's duplicate check.
	 */
	public DbInstances getInstances() throws PssInternalException
	{
		DbInstances instances = new DbInstances();
		
		for (EnhancedDbInstanceApptier instanceApptier : this)
		{
			instances.addIfNotExists(instanceApptier.getInstance());
		}
		
		return instances;
	}

	/**
	 * Same for app tiers, through DbAppTiers.addIfNotExist.
	 */
	public DbAppTiers getApptiers() throws PssInternalException
	{
		DbAppTiers apptiers = new DbAppTiers();
		
		for (EnhancedDbInstanceApptier instanceApptier : this)
		{
			apptiers.addIfNotExist(instanceApptier.getAppTier());
		}
		
		return apptiers;
	}
}
