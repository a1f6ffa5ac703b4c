/*
 * Registers predefined queries so that each one carries an "infra_table_prefix" parameter chosen
 * from the pool name, then passes them to the base builder. Both addPredefinedInfra overloads
 * route their parameters through updateParameters before delegating. The pool name is kept from
 * construction for that choice.
 */
package com.sydalia.infra.db;

import com.sydalia.shared.retriever.BindVariable;
import com.sydalia.shared.retriever.MetaDataBuilder;
import com.sydalia.shared.retriever.QueriesBuilder;

import java.util.Hashtable;
import java.util.List;
import java.util.Map;

/**
 * This query builder adds the INFRA table prefix variable to the queries
 */
public class InfraQueriesBuilder extends QueriesBuilder
{
	/**
	 * DbDump uses these same prefixes to build table names such as MN_<table>.
	 */
	public static final String MAIN_PREFIX = "MN";
	public static final String PROXY_PREFIX = "PS";
	private String m_poolName;
	
	public InfraQueriesBuilder(String poolName, boolean singleConnection)
	{
		super(poolName, singleConnection);
		m_poolName = poolName;
	}
	
    public InfraQueriesBuilder(String poolName, boolean singleConnection, boolean outputStream, boolean types)
    {
		super(poolName, singleConnection, outputStream, types);
		m_poolName = poolName;
    }

    public void addPredefinedInfra(String id, String queryName, String fileName, MetaDataBuilder metaData, 
    		Map<String, String> parameters, List<BindVariable> variables)
    {
    	parameters = updateParameters(parameters);
    	// The updated parameters are copied into a new Hashtable before being passed on.
    	super.addPreDefinedRequest(id, queryName, fileName, metaData, new Hashtable(parameters), variables);
    }

	/**
	 * Creates a map when given null. Otherwise it writes into the caller's own map and overwrites
	 * any existing "infra_table_prefix" entry.
	 */
	private Map<String, String> updateParameters(Map<String, String> parameters)
	{
		if (parameters == null)
		{
			parameters = new Hashtable<String, String>();
		}

		String tablePrefix = PROXY_PREFIX;

		// A pool named "main" gives "MN", and any other name gives "PS". The comparison is
		// case-sensitive.
		if (m_poolName.equals("main"))
		{
			tablePrefix = MAIN_PREFIX;
		}

		parameters.put("infra_table_prefix", tablePrefix);
		return parameters;
	}

	public void addPredefinedInfra(String id, String queryName, String sectionName, String versionName, String fileName,
			MetaDataBuilder metaData, Map<String, String> parameters, List<BindVariable> variables)
	{
		parameters = updateParameters(parameters);
		super.addPreDefinedRequest(id, queryName, sectionName, versionName, fileName, metaData, new Hashtable(parameters), variables);
	}
}
