/*
 * Loads lists of dependencies between instances, where each dependency pairs a major instance with
 * a minor one, and filters or projects loaded lists in memory. The three loaders fill parameters
 * for a named query and share one row loop that reads the two id columns as integers and builds
 * each dependency from id-only instances. The filters compare the technology of one side of each
 * dependency, and the projections return that side's instances.
 */
package com.sydalia.infra.db;

import com.sydalia.infra.parameters.Parameters;
import com.sydalia.infra.setup.core.types.TechnologyCode;
import com.sydalia.shared.exception.PssInternalException;
import com.sydalia.shared.util.dbms.I3DbQuery;

import java.util.LinkedList;

public class DbInstanceDependencies extends LinkedList<DbInstanceDependency>
{
	private static final String		QUERIES_FILE	= "in_db_instance_dependencies.xml";

	/**
	 * Reads rows with skipToNextRow and the column accessors, creating both DbInstance objects by
	 * id with false and the dependency with addMode false; no other column is read. A query with
	 * no rows gives an empty list.
	 */
	private static DbInstanceDependencies loadByQuery(I3DbQuery query) throws PssInternalException
	{
		DbInstanceDependencies dbInstanceDependencies = new DbInstanceDependencies();

		while (query.skipToNextRow())
		{
			int minorId = query.getCurrentRowColumnValueAsInteger(DbInstanceDependency.MINOR);
			int majorId = query.getCurrentRowColumnValueAsInteger(DbInstanceDependency.MAJOR);
			
			DbInstance major = new DbInstance(majorId, false);
			DbInstance minor = new DbInstance(minorId, false);
			
			DbInstanceDependency dbInstanceDependency = new DbInstanceDependency(major, minor, false);
			dbInstanceDependencies.add(dbInstanceDependency);
		}
		
		return (dbInstanceDependencies);
	}

	public static DbInstanceDependencies loadByMajorInstance(DbInstance dbMajorInstance) throws PssInternalException
	{
		Parameters queryParameters = new Parameters();
		// Sends only the major id, so the result holds the dependencies where this instance is on
		// the major side.
		queryParameters.setParameter(DbInstanceDependency.MAJOR, dbMajorInstance.getId());

		I3DbQuery query = new I3DbQuery("GetInstanceDependeciesByMajorInstance", QUERIES_FILE, queryParameters);
		return loadByQuery(query);
	}

	public static DbInstanceDependencies loadByMinorInstance(DbInstance dbMinorInstance) throws PssInternalException
	{
		Parameters queryParameters = new Parameters();
		queryParameters.setParameter(DbInstanceDependency.MINOR, dbMinorInstance.getId());

		I3DbQuery query = new I3DbQuery("GetInstanceDependeciesByMinorInstance", QUERIES_FILE, queryParameters);
		return loadByQuery(query);
	}

	/**
	 * Takes no parameters: the GetAll query from the same file supplies the rows.
	 */
	public static DbInstanceDependencies loadAll() throws PssInternalException 
	{
		I3DbQuery query = new I3DbQuery("GetAll", QUERIES_FILE);
		return loadByQuery(query);
	}

	/**
	 * Resolves the technology code first, with true as the second argument, then filters this list
	 * in memory.
	 */
	public DbInstanceDependencies filterByMajorTechnology(TechnologyCode technologyCode) throws PssInternalException
	{
		return(filterByMajorTechnology(DbTechnology.loadByCode(technologyCode, true)));
	}
	
	public DbInstanceDependencies filterByMajorTechnology(DbTechnology dbTechnology) throws PssInternalException
	{
		DbInstanceDependencies filtered = new DbInstanceDependencies();
		for (DbInstanceDependency dbInstanceDependency : this)
		{
			// Calls getMajorInstance and then getTechnology on each element and matches with
			// equals; the list order is kept.
			if (dbInstanceDependency.getMajorInstance().getTechnology().equals(dbTechnology))
			{
				filtered.add(dbInstanceDependency);
			}
		}
		return filtered;
	}

	public DbInstanceDependencies filterByMinorTechnology(TechnologyCode technologyCode) throws PssInternalException
	{
		return(filterByMinorTechnology(DbTechnology.loadByCode(technologyCode, true)));
	}
	
	public DbInstanceDependencies filterByMinorTechnology(DbTechnology dbTechnology) throws PssInternalException
	{
		DbInstanceDependencies filtered = new DbInstanceDependencies();
		for (DbInstanceDependency dbInstanceDependency : this)
		{
			if (dbInstanceDependency.getMinorInstance().getTechnology().equals(dbTechnology))
			{
				filtered.add(dbInstanceDependency);
			}
		}
		return filtered;
	}

	/**
	 * Uses add, not addIfNotExists, so duplicates are kept: two dependencies with major instance 4
	 * put instance 4 into the result twice, in list order.
	 */
	public DbInstances getMajorInstances() throws PssInternalException
	{
		DbInstances instances = new DbInstances();
		for (DbInstanceDependency dbInstanceDependency : this)
		{
			instances.add(dbInstanceDependency.getMajorInstance());
		}
		return instances;
	}

	/**
	 * Same as getMajorInstances for the minor side, duplicates included.
	 */
	public DbInstances getMinorInstances() throws PssInternalException
	{
		DbInstances instances = new DbInstances();
		for (DbInstanceDependency dbInstanceDependency : this)
		{
			instances.add(dbInstanceDependency.getMinorInstance());
		}
		return instances;
	}




}
