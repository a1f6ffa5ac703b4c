/*
 * Holds app tier records read from the infra DB as an ordered list. Each static loader fills a
 * Parameters set, names one query in the tiers queries file, and hands the resulting
 * I3DbResultSetQuery to loadByQuery. loadByQuery turns every row into an EnhancedDbApptier,
 * keeping the order the query returns. The loaded list can then be merged without duplicates, read
 * back as enhanced tiers, or reduced to its environments.
 */
package com.sydalia.infra.db;

import com.sydalia.infra.parameters.Parameters;
import com.sydalia.infra.setup.core.types.TechnologyCode;
import com.sydalia.shared.exception.PssInternalException;
import com.sydalia.shared.util.dbms.I3DbResultSetQuery;

import java.util.HashMap;
import java.util.LinkedList;

/**
 * DbAppTiers is a list of the db app tier nodes in the DB
 * 
 * 
 */
public class DbAppTiers extends LinkedList<DbAppTier>
{
	private static final String QUERIES_FILE = "in_db_apptiers.xml";

	/**
	 * Duplicates are judged by LinkedList.contains, so by DbAppTier equals; each call scans the
	 * whole list, so merging n tiers into m costs about n times m comparisons.
	 */
	public void addIfNotExist(DbAppTier dbAppTier)
	{
		if (!this.contains(dbAppTier))
			super.add(dbAppTier);
	}

	
	/**
	 * Appends each tier of the given list not yet present, in that list's order, after this list's
	 * existing items.
	 */
	public void addIfNotExist(DbAppTiers dbAppTiers)
	{
		for (DbAppTier dbAppTier: dbAppTiers)
			addIfNotExist(dbAppTier);
	}
	
	/**
	 * return the appTiers cast to EnhancedDbApptier, without checking their type
	 * 
	 */
	public LinkedList<EnhancedDbApptier> getListNotSafe()
	{
		LinkedList<EnhancedDbApptier> result = new LinkedList<EnhancedDbApptier>();
		
		for (DbAppTier dbAppTier : this)
		{
			// Tiers loaded through loadByQuery are EnhancedDbApptier, but a plain DbAppTier added
			// through add or addIfNotExist makes this cast throw ClassCastException.
			result.add((EnhancedDbApptier) dbAppTier);
		}
		
		return result;
	}
	
	
	public static DbAppTiers loadByQuery(I3DbResultSetQuery query) throws PssInternalException
	{
		DbAppTiers dbAppTiers = new DbAppTiers();
		try
		{
			HashMap<String, String> row;
			// getNext returns one row as a column-to-value map and null once rows run out, so an
			// empty result gives an empty list, not null.
			while ((row = query.getNext()) != null)
			{
				EnhancedDbApptier dbAppTier = new EnhancedDbApptier(row);
				// Plain add, not addIfNotExist, so a tier returned twice by the query appears
				// twice.
				dbAppTiers.add(dbAppTier);
			}
		}
		finally
		{
			// Freeing in finally releases the query even when building a tier throws and the
			// exception propagates.
			query.free();
		}
		return dbAppTiers;
	}

	public static DbAppTiers loadByEnvironmentSorted(DbEnvironment dbEnvironment) throws PssInternalException
	{
		Parameters queryParameters = new Parameters();
		queryParameters.setParameter("ENVIRONMENT_ID", dbEnvironment.getId());

		I3DbResultSetQuery query = new I3DbResultSetQuery("GetAppTiersByEnvironmentSorted", QUERIES_FILE, queryParameters,null);
		return DbAppTiers.loadByQuery(query);
	}
	
	/**
	 * The tiers of the environment sorted by their order field.
	 */
	public static DbAppTiers loadByEnvironmentSortedByOrder(DbEnvironment dbEnvironment) throws PssInternalException
	{
		Parameters queryParameters = new Parameters();
		queryParameters.setParameter("ENVIRONMENT_ID", dbEnvironment.getId());

		I3DbResultSetQuery query = new I3DbResultSetQuery("GetAppTiersByEnvironmentSortedByOrder", QUERIES_FILE, queryParameters,null);
		return DbAppTiers.loadByQuery(query);
	}

	/**
	 * The distinct environments of the tiers, in the order first seen.
	 */
	public DbEnvironments getEnvironments() throws PssInternalException
	{
		DbEnvironments environments = new DbEnvironments();
		for (DbAppTier dbAppTier : this)
			environments.addIfNotExists(dbAppTier.getEnvironment());
		return environments;
	}
	
	public static DbAppTiers loadByEnvironmentAndTechnologySorted(DbEnvironment dbEnvironment,TechnologyCode technologyCode) throws PssInternalException
	{
		Parameters queryParameters = new Parameters();
		queryParameters.setParameter("ENVIRONMENT_ID", dbEnvironment.getId());
		// Here the TechnologyCode object itself is the parameter value, while
		// loadByTechnology(DbTechnology) passes getCode().
		queryParameters.setParameter("TECHNOLOGY_ID", technologyCode);
		
		I3DbResultSetQuery query = new I3DbResultSetQuery("GetAppTiersByEnvironmentAndTechnologySorted", QUERIES_FILE, queryParameters,null);
		return DbAppTiers.loadByQuery(query);
	}
	
	public static DbAppTiers loadByTechnology(DbTechnology dbTechnology) throws PssInternalException
	{
		Parameters queryParameters = new Parameters();
		queryParameters.setParameter("TECHNOLOGY_ID", dbTechnology.getCode());
		I3DbResultSetQuery query = new I3DbResultSetQuery("GetAppTiersByTechnologyCode", QUERIES_FILE, queryParameters,null);
		return DbAppTiers.loadByQuery(query);
	}
	
	public static DbAppTiers loadByTechnology(TechnologyCode technologyCode) throws PssInternalException
	{
		// Resolves the code to its DbTechnology first, then reuses the DbTechnology overload so
		// both share one query.
		DbTechnology dbTechnology = DbTechnology.loadByCode(technologyCode, true);
		return DbAppTiers.loadByTechnology(dbTechnology);
	}


	public static DbAppTiers loadAll() throws PssInternalException
	{
		// No filter is needed, so the two-argument query constructor without Parameters is used.
		I3DbResultSetQuery query = new I3DbResultSetQuery("GetAppTiersAll", QUERIES_FILE);
		return DbAppTiers.loadByQuery(query);
	}
	/**
	 * Load all the Db App Tiers In Db. Also the deleted ones
	 */
	public static DbAppTiers loadAllIncludeDeleted() throws PssInternalException {
		I3DbResultSetQuery query = new I3DbResultSetQuery("GetAppTiersAllIncludeDeleted", QUERIES_FILE);
		return DbAppTiers.loadByQuery(query);
	}

	
	/*
	 * Load all the Db App Tiers In Db. Also the users specific ones
	 */
	public static DbAppTiers loadAllIncludingUsersSpecific() throws PssInternalException
	{
		I3DbResultSetQuery query = new I3DbResultSetQuery("GetAppTiersAllIncludeUserSpecific", QUERIES_FILE);
		return DbAppTiers.loadByQuery(query);
	}

}
