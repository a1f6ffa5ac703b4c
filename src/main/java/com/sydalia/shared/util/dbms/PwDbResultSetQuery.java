/*
 * Binds I3DbResultSetQuery to the "pw" pool by overriding getPoolName. The constructors forward
 * their arguments unchanged; the two-argument form passes null parameters and bind variables, and
 * the last form adds a schema alias.
 */
package com.sydalia.shared.util.dbms;

import com.sydalia.infra.parameters.Parameters;
import com.sydalia.shared.exception.PssInternalException;
import com.sydalia.shared.retriever.BindVariable;

import java.util.Hashtable;
import java.util.List;

public class PwDbResultSetQuery extends I3DbResultSetQuery
{
    /**
     * Pool name shared with PwDbFreeQuery, so both send to the same pool.
     */
    public static final String POOL_NAME = "pw";


    public PwDbResultSetQuery(String sqlTextOrPredefinedQueryName, String predefinedQueryFile) throws PssInternalException
    {
        // The cast selects the Hashtable constructor; a bare null would be ambiguous with the
        // Parameters overload.
        super(sqlTextOrPredefinedQueryName, predefinedQueryFile, (Hashtable<String, String>) null, null);
    }


    public PwDbResultSetQuery(String sqlTextOrPredefinedQueryName, String predefinedQueryFile, Hashtable<String, String> parameters, List<BindVariable> bindVariables) throws PssInternalException
    {
        super(sqlTextOrPredefinedQueryName, predefinedQueryFile, parameters, bindVariables);
    }


    public PwDbResultSetQuery(String sqlTextOrPredefinedQueryName, String predefinedQueryFile, Parameters parameters, List<BindVariable> bindVariables) throws PssInternalException
    {
        super(sqlTextOrPredefinedQueryName, predefinedQueryFile, parameters, bindVariables);
    }


    /**
     * Runs the query through the pw-data-retrieve service of the schema alias, for example
     * /proxy/3.
     */
    public PwDbResultSetQuery(String sqlTextOrPredefinedQueryName, String predefinedQueryFile, Parameters parameters, List<BindVariable> bindVariables, String schema) throws PssInternalException
    {
        // The schema is handed to the base class together with the other arguments.
        super(sqlTextOrPredefinedQueryName, predefinedQueryFile, parameters, bindVariables, schema);
    }


    @Override
    protected String getPoolName()
    {
        return POOL_NAME;
    }
}
