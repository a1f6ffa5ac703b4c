package com.sydalia.infra.db;

import com.sydalia.infra.parameters.Parameters;
import com.sydalia.shared.exception.PssInternalException;
import com.sydalia.shared.util.dbms.I3DbQuery;

import java.util.Iterator;
import java.util.LinkedList;

/**
 * A list of SLA rules loaded from in_db_sla_rules.xml, either all of them, those of one
 * definition, or those of one proxy.
 */
public class DbSlaRules implements Iterable<DbSlaRule> {
    /**
     * Queries file.
     */
    private static final String QUERIES_FILE = "in_db_sla_rules.xml";

    /**
     * Sla rules.
     */
    private LinkedList<DbSlaRule> m_slaRules = new LinkedList<DbSlaRule>();

    /**
     * Adds rule.
     * 
     * @param slaRule
     *            rule
     */
    public void add(DbSlaRule slaRule) {
        m_slaRules.add(slaRule);
    }

    /**
     * Returns a list of rules.
     * 
     * @return list of rules
     */
    public LinkedList<DbSlaRule> getList() {
        // Returns the internal list itself, not a copy.
        return m_slaRules;
    }

    public Iterator<DbSlaRule> iterator() {
        return m_slaRules.iterator();
    }

    public int size() {
        return m_slaRules.size();
    }

    /**
     * Loads all rules.
     * 
     * @return rules object containing all rules
     * @throws PssInternalException
     */
    public static DbSlaRules loadAll() throws PssInternalException {
        DbSlaRules dbSlaRules = new DbSlaRules();
        I3DbQuery query = new I3DbQuery("GetAll", QUERIES_FILE);
        while (query.skipToNextRow()) {
            DbSlaRule sla = new DbSlaRule(query.getCurrentRowValues(), "");
            dbSlaRules.add(sla);
        }
        return dbSlaRules;
    }

    /**
     * Loads sla rules by definition id
     * 
     * @param definitionId
     * @return rules object containing the definition's rules
     * @throws PssInternalException
     */
    public static DbSlaRules loadByDefinitionId(int definitionId) throws PssInternalException {
        DbSlaRules dbSlaRules = new DbSlaRules();
        Parameters queryParameters = new Parameters();
        // DbSlaDefinition.getRules uses this result and does its own deleted filtering on it.
        queryParameters.setParameter(DbSlaRule.DEF_ID, definitionId);
        I3DbQuery query = new I3DbQuery("GetByDefId", QUERIES_FILE, queryParameters);
        while (query.skipToNextRow()) {
            DbSlaRule rule = new DbSlaRule(query.getCurrentRowValues(), "");
            dbSlaRules.add(rule);
        }
        return dbSlaRules;
    }

    /**
     * Loads all Sla rules by Proxy.
     * 
     * @param dbProxy
     *            Proxy instance
     * @return rules object containing the proxy's rules
     * @throws PssInternalException
     */
    public static DbSlaRules loadByProxy(DbProxy dbProxy) throws PssInternalException {
        DbSlaRules dbSlas = new DbSlaRules();
        Parameters parameters = new Parameters();
        // The proxy id is bound under DbSlaDefinition.PROXY, not under a rule field.
        parameters.setParameter(DbSlaDefinition.PROXY, dbProxy.getId());
        I3DbQuery query = new I3DbQuery("GetByProxy", QUERIES_FILE, parameters);
        while (query.skipToNextRow()) {
            DbSlaRule sla = new DbSlaRule(query.getCurrentRowValues(), "");
            dbSlas.add(sla);
        }
        return dbSlas;
    }
}
