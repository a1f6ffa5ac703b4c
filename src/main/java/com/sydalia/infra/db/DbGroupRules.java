/*
 * Holds a list of group rules filled by named queries in in_db_group_rules.xml. Each public loader
 * binds its parameters and passes the query to loadByQuery, which turns each result row into a
 * DbGroupRule with an empty prefix.
 */
package com.sydalia.infra.db;

import com.sydalia.infra.parameters.Parameters;
import com.sydalia.shared.exception.PssInternalException;
import com.sydalia.shared.util.dbms.I3DbQuery;

import java.util.LinkedList;

public class DbGroupRules extends LinkedList<DbGroupRule> {
    private static final String QUERIES_FILE = "in_db_group_rules.xml";

    /**
     * Advances the query row by row, so a query already moved past some rows yields only the rest,
     * and a query with no rows gives an empty list.
     */
    public static DbGroupRules loadByQuery(I3DbQuery query) throws PssInternalException {
        DbGroupRules dbGroupRules = new DbGroupRules();

        while (query.skipToNextRow()) {
            DbGroupRule group = new DbGroupRule(query.getCurrentRowValues(), "");
            dbGroupRules.add(group);
        }

        return dbGroupRules;
    }
    
    public static DbGroupRules loadAll() throws PssInternalException {
		I3DbQuery query = new I3DbQuery("GetAll", QUERIES_FILE);

		return DbGroupRules.loadByQuery(query);

    }

	public static DbGroupRules loadByDefinitionId(int definitionId) throws PssInternalException {
		Parameters queryParameters = new Parameters();
		
		queryParameters.setParameter(DbGroupRule.DEF_ID, definitionId);

		I3DbQuery query = new I3DbQuery("GetByDefId", QUERIES_FILE, queryParameters);

		return DbGroupRules.loadByQuery(query);
	}

	/**
	 * Binds the proxy id under DbGroupDefinition's PROXY key, so dbProxy must be non-null.
	 */
	public static DbGroupRules loadByProxy(DbProxy dbProxy) throws PssInternalException {
		Parameters parameters = new Parameters();
		parameters.setParameter(DbGroupDefinition.PROXY, dbProxy.getId());
	
		I3DbQuery query = new I3DbQuery("GetByProxy", QUERIES_FILE, parameters);

		return DbGroupRules.loadByQuery(query);

	}
}
