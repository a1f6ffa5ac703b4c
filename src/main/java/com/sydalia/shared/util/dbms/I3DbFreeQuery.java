/*
 * Runs raw SQL text, with optional bind variables, through I3DbResultSetQuery: the text travels in
 * the query-name argument, and the overridden builder step adds it as a free query rather than a
 * predefined one.
 */
package com.sydalia.shared.util.dbms;

import com.sydalia.shared.exception.PssInternalException;
import com.sydalia.shared.retriever.BindVariable;
import com.sydalia.shared.retriever.QueriesBuilder;

import java.util.Hashtable;
import java.util.List;

public class I3DbFreeQuery extends I3DbResultSetQuery {

	public I3DbFreeQuery(String sqlText) throws PssInternalException {
		super(sqlText, "free-query");
	}

	public I3DbFreeQuery(String sqlText, List<BindVariable> bindVariables) throws PssInternalException {
		super(sqlText, "free-query", (Hashtable<String, String>) null, bindVariables);
	}

	@Override
	protected QueriesBuilder createQueriesBuilder(String queryName,
			String predefinedQueryFile, Hashtable<String, String> parameters,
			List<BindVariable> bindVariables) throws PssInternalException {

		// Replaces the description the superclass constructor set, so later thread names and error
		// messages name the free query.
		m_description = "free query";
		QueriesBuilder query = new QueriesBuilder(getPoolName(), true);
		query.addFreeQuery("free-query", queryName, null, bindVariables);
		return query;
	}
}
