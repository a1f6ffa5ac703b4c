/*
 * Result-set query that runs a free query on the "hsql-upgraded" pool rather than a predefined
 * one.
 */
package com.sydalia.infra.upgrade.v90tov95.db;

import com.sydalia.shared.retriever.BindVariable;
import com.sydalia.shared.retriever.QueriesBuilder;
import com.sydalia.shared.util.dbms.I3DbResultSetQuery;
import com.sydalia.shared.exception.PssInternalException;

import java.util.Hashtable;
import java.util.List;

public class OldMainFreeQuery extends I3DbResultSetQuery{
	public OldMainFreeQuery(String sqlText) throws PssInternalException {
		super(sqlText, "free-query");
	}
	
	/**
	 * Ignores the predefined file, parameters and bind variables, and registers queryName as a
	 * free query named "free-query" on this class's pool.
	 */
	@Override
	protected QueriesBuilder createQueriesBuilder(String queryName, String predefinedQueryFile, Hashtable<String, String> parameters, List<BindVariable> bindVariables) throws PssInternalException{
		m_description = "free query"; 

		QueriesBuilder query = new QueriesBuilder(getPoolName(), true);
		query.addFreeQuery("free-query", queryName, null);
		return query;
	}

	@Override
	protected String getPoolName() {
	  	return "hsql-upgraded";
	}
}
