/*
 * Runs arbitrary SQL text on the pw pool. The constructor passes the SQL in the query-name
 * position and "free-query" in the file position. createQueriesBuilder then adds that text as a
 * free query named "free-query", ignoring the file, parameters and bind variables.
 */
package com.sydalia.shared.util.dbms;

import com.sydalia.shared.exception.PssInternalException;
import com.sydalia.shared.retriever.BindVariable;
import com.sydalia.shared.retriever.QueriesBuilder;

import java.util.Hashtable;
import java.util.List;

public class PwDbFreeQuery extends I3DbResultSetQuery
{
    public PwDbFreeQuery(String sqlText) throws PssInternalException
    {
        super(sqlText, "free-query");
    }


    @Override
    protected QueriesBuilder createQueriesBuilder(String queryName, String predefinedQueryFile, Hashtable<String, String> parameters, List<BindVariable> bindVariables) throws PssInternalException
    {
        // Description reported for this query by the base class.
        m_description = "free query";

        QueriesBuilder query = new QueriesBuilder(getPoolName(), true);
        query.addFreeQuery( "free-query", queryName, null);
        return query;
    }


    @Override
    protected String getPoolName()
    {
        return PwDbResultSetQuery.POOL_NAME;
    }
}
