/*
 * Holds a list of instances, loads it through named queries and narrows it in memory. Each static
 * loader fills a Parameters object, builds an I3DbQuery and hands it to the private load, which
 * builds one DbInstance per row. The monitored filter is passed to the query as the indication of
 * the negated includeInactive flag. The filters return new lists and leave this one as it is, and
 * the description methods join per-instance text. getDeletedInstances returns the query itself
 * instead of a list.
 */
package com.sydalia.infra.db;

import com.sydalia.infra.parameters.Parameters;
import com.sydalia.infra.setup.core.types.TechnologyCode;
import com.sydalia.shared.exception.PssInternalException;
import com.sydalia.shared.util.dbms.DbField;
import com.sydalia.shared.util.dbms.I3DbQuery;
import com.sydalia.shared.util.ui.UiMessage;

import java.util.Iterator;
import java.util.LinkedList;

public class DbInstances extends LinkedList<DbInstance>
{
	private static final String QUERIES_FILE = "in_db_instances.xml";
	
	/**
	 * Rows become instances in query order with an empty column prefix; a query with no rows gives
	 * an empty list.
	 */
	private static DbInstances load(I3DbQuery query) throws PssInternalException
	{
		DbInstances dbInstances = new DbInstances();
		
		while(query.skipToNextRow())
		{
			DbInstance dbInstance = new DbInstance(query.getCurrentRowValues(), "");
			dbInstances.add(dbInstance);
		}
		
		return dbInstances;
	}
	
	public static DbInstances loadByTechnologyOnAllProxies(TechnologyCode technologyCode, boolean includeInactive) throws PssInternalException
	{
		// Builds the technology from its code with addMode false and defers to the object
		// overload.
		DbTechnology dbTechnology = new DbTechnology(technologyCode, false);
		return loadByTechnologyOnAllProxies(dbTechnology, includeInactive);
	}

	public static DbInstances loadByTechnology(DbProxy dbProxy, TechnologyCode technologyCode, boolean includeInactive) throws PssInternalException
	{
		DbTechnology dbTechnology = new DbTechnology(technologyCode, false);
		return loadByTechnology(dbProxy, dbTechnology, includeInactive);
	}

	/**
	 * Narrows by proxy, technology and the monitored indication; with includeInactive false, the
	 * indication of true is sent.
	 */
	public static DbInstances loadByTechnology(DbProxy dbProxy, DbTechnology dbTechnology, boolean includeInactive) throws PssInternalException
	{
		Parameters queryParameters = new Parameters();
			queryParameters.setParameter("PROXY_ID", dbProxy.getId());
			queryParameters.setParameter("INSTANCE_TECHNOLOGY_CODE", dbTechnology.getCode());
			queryParameters.setParameter("INSTANCE_MONITORED", DbField.toIndication(!includeInactive));
		I3DbQuery query = new I3DbQuery("GetInstancesByTechnologyAndProxy", QUERIES_FILE, queryParameters);
		
		return load(query);
	}
	
	/**
	 * Same as loadByTechnology without the proxy parameter, so instances under every proxy are
	 * read.
	 */
	public static DbInstances loadByTechnologyOnAllProxies(DbTechnology dbTechnology, boolean includeInactive) throws PssInternalException
	{
		Parameters queryParameters = new Parameters();
		queryParameters.setParameter("INSTANCE_TECHNOLOGY_CODE", dbTechnology.getCode());
		queryParameters.setParameter("INSTANCE_MONITORED", DbField.toIndication(!includeInactive));
		I3DbQuery query = new I3DbQuery("GetInstancesByTechnology", QUERIES_FILE, queryParameters);
		
		return load(query);
	}

	public static DbInstances loadByProxy(DbProxy dbProxy, boolean includeInactive) throws PssInternalException
	{
		Parameters queryParameters = new Parameters();
			queryParameters.setParameter("PROXY_ID", dbProxy.getId());
			queryParameters.setParameter("INSTANCE_MONITORED", DbField.toIndication(!includeInactive));
		I3DbQuery query = new I3DbQuery("GetInstancesByProxyId", QUERIES_FILE, queryParameters);
		
		return load(query);
	}

	public static DbInstances loadByServer(DbServer dbServer, boolean includeInactive) throws PssInternalException
	{
		Parameters queryParameters = new Parameters();
			queryParameters.setParameter("SERVER_ID", dbServer.getId());
			queryParameters.setParameter("INSTANCE_MONITORED", DbField.toIndication(!includeInactive));
		I3DbQuery query = new I3DbQuery("GetInstancesByServerId", QUERIES_FILE, queryParameters);
		
		return load(query);
	}

	public static DbInstances loadByCluster(DbCluster dbCluster, boolean includeInactive) throws PssInternalException
	{
		Parameters queryParameters = new Parameters();
			queryParameters.setParameter("INSTANCE_CLUSTER", dbCluster.getId());
			queryParameters.setParameter("INSTANCE_MONITORED", DbField.toIndication(!includeInactive));
		I3DbQuery query = new I3DbQuery("GetInstancesByCluster", QUERIES_FILE, queryParameters);
		
		return load(query);
	}
	

	/**
	 * Compares each instance's technology with the given one by equals.
	 */
	public DbInstances filterByTechnology(DbTechnology dbTechnology) throws PssInternalException
	{
		DbInstances filtered = new DbInstances();
		
		Iterator<DbInstance> it = iterator();
		while(it.hasNext())
		{
			DbInstance dbInstance = it.next();
			if(dbInstance.getTechnology().equals(dbTechnology))
				filtered.add(dbInstance);
		}
		
		return filtered;
	}
	
	/**
	 * Keeps instances whose monitored flag equals the argument, so false selects only unmonitored
	 * ones; this differs from the loaders' includeInactive, which widens the result.
	 */
	public DbInstances filterByMonitored(boolean monitored) throws PssInternalException
	{
		DbInstances filtered = new DbInstances();
		
		Iterator<DbInstance> it = iterator();
		while(it.hasNext())
		{
			DbInstance dbInstance = it.next();
			if(dbInstance.getMonitored() == monitored)
				filtered.add(dbInstance);
		}
		
		return filtered;
	}
	
	/**
	 * Matches each instance's server by equals.
	 */
	public DbInstances filterByServer(DbServer dbServer) throws PssInternalException
	{
		DbInstances filtered = new DbInstances();
		
		Iterator<DbInstance> it = iterator();
		while(it.hasNext())
		{
			DbInstance dbInstance = it.next();
			if(dbInstance.getServer().equals(dbServer))
				filtered.add(dbInstance);
		}
		
		return filtered;
	}
	
	public DbInstances filterByTechnology(TechnologyCode technologyCode) throws PssInternalException
	{
		return filterByTechnology(new DbTechnology(technologyCode, false));
	}

	/**
	 * Reads every instance; includeInactive false passes the indication of true as
	 * INSTANCE_MONITORED.
	 */
	public static DbInstances loadAllOnAllProxies(boolean includeInactive) throws PssInternalException
	{
		Parameters queryParameters = new Parameters();
		queryParameters.setParameter("INSTANCE_MONITORED", DbField.toIndication(!includeInactive));
		I3DbQuery query = new I3DbQuery("GetAllInstances", QUERIES_FILE, queryParameters);
		
		return load(query);
	}
	
	/**
	 * Instances linked to any tier of the environment, each once.
	 */
	public static DbInstances loadByEnvironment(DbEnvironment dbEnvironment, boolean includeInactive) throws PssInternalException
	{
		Parameters queryParameters = new Parameters();
			queryParameters.setParameter("ENVIRONMENT_ID", dbEnvironment.getId());
			queryParameters.setParameter("INSTANCE_MONITORED", DbField.toIndication(!includeInactive));
		I3DbQuery query = new I3DbQuery("GetInstancesByEnvironment", QUERIES_FILE, queryParameters);
		
		return load(query);
	}

	public static DbInstances loadByEnvironmentAndTechnology(DbEnvironment dbEnvironment, TechnologyCode technologyCode, boolean includeInactive) throws PssInternalException
	{
		// The technology filter runs in memory after the environment query has returned all of its
		// instances.
		return loadByEnvironment(dbEnvironment, includeInactive).filterByTechnology(technologyCode);
	}

	/**
	 * @return true if the instance was added, false if it was already in the list
	 */
	public boolean addIfNotExists(DbInstance dbInstance)
	{
		// contains relies on DbInstance equality and scans the list, so adding n instances this
		// way takes time proportional to n squared.
		if (contains(dbInstance))
			return false;
		add(dbInstance);
		return true;
	}

	/**
	 * Uses String.equals on each instance's name, so the match is exact and case-sensitive.
	 */
	public DbInstances filterByName(String name) throws PssInternalException
	{
		DbInstances filtered = new DbInstances();
		for (DbInstance dbInstance : this)
		{
			if (dbInstance.getName().equals(name))
				filtered.add(dbInstance);
		}
		return filtered;
	}

	/**
	 * One line per instance; the "~" separators become new lines when the text is read.
	 */
	public UiMessage getDescription() throws PssInternalException
	{
		StringBuilder result = new StringBuilder();
		for (DbInstance dbInstance : this)
		{
			// The separator goes before every entry but the first, so three instances give "a~b~c"
			// and an empty list gives an empty message.
			if (result.length() > 0)
				result.append("~");
			result.append(dbInstance.getDescription().getText());
		}
		return new UiMessage(result.toString());
	}

	public String getNiceDescription() throws PssInternalException
	{
		StringBuilder result = new StringBuilder();
		
		Iterator<DbInstance> it = iterator();
		while(it.hasNext())
		{
			DbInstance dbInstance = it.next();
			// Each entry ends with a newline, so the text has a trailing newline, and it is empty
			// for an empty list.
			result.append(dbInstance.getNiceDescription() + "\n");
		}
		
		return result.toString();
	}

	/**
	 * Returns the prepared query without stepping through it, and the caller reads the rows with
	 * skipToNextRow; unlike the loaders, it passes no monitored filter.
	 */
	public static I3DbQuery getDeletedInstances(DbProxy dbProxy, TechnologyCode technologyCode) throws PssInternalException
	{
		Parameters parameters = new Parameters();
			parameters.setParameter("PROXY_ID", dbProxy.getId());
			parameters.setParameter("INSTANCE_TECHNOLOGY_CODE", technologyCode);
		return new I3DbQuery("GetDeletedInstancesByProxyAndTechnology", QUERIES_FILE, parameters);
	}

}
