package com.sydalia.infra.db;

import com.sydalia.infra.parameters.Parameters;
import com.sydalia.shared.exception.PssInternalException;
import com.sydalia.shared.util.dbms.I3DbQuery;

import java.util.LinkedList;

/// <summary>
/// Describes a list of downtime rules
/// </summary>
public class DbDowntimeRules extends LinkedList<DbDowntimeRule> {

    /**
     * The queries here return rule ids only.
     */
    private static final String QUERIES_FILE = "in_db_downtime_rules.xml";

    /// <summary>
	/// Build a downtime rule list from the rows returned by the query
	/// </summary>
	/// <param name="query">The query returning the downtime rule ids.</param>
	private static DbDowntimeRules loadByQuery(I3DbQuery query) throws PssInternalException {
	    // An empty result gives an empty list. Each rule is created from its id alone with addMode
	    // false, and its other columns are not read here.
	    DbDowntimeRules dbDowntimeRules = new DbDowntimeRules();
	    while (query.skipToNextRow()) {
	        String id = query.getCurrentRowColumnValue(DbDowntimeRule.ID);
	        // Throws NumberFormatException if an id column is null or not numeric.
	        DbDowntimeRule dbDowntimeRule = new DbDowntimeRule(Integer.parseInt(id), false);
	        dbDowntimeRules.add(dbDowntimeRule);
	    }
	    return dbDowntimeRules;
	}

	public static DbDowntimeRules loadByInstance(DbInstance dbInstance) throws PssInternalException {
        Parameters queryParameters = new Parameters();
        // The instance key is passed in its string form.
        queryParameters.setParameter("INSTANCE_ID", dbInstance.getKey().toString());
        I3DbQuery query = new I3DbQuery("GetDowntimeRulesByInstance", QUERIES_FILE, queryParameters);
        return loadByQuery(query);
	}

	/// <summary>
	/// Load all the downtime rules
	/// </summary>
	public static DbDowntimeRules loadAll() throws PssInternalException {
	    I3DbQuery query = new I3DbQuery("GetAll", QUERIES_FILE);
        return loadByQuery(query);
	}
    
}
