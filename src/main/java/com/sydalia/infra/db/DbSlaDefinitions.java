package com.sydalia.infra.db;

import com.sydalia.infra.parameters.Parameters;
import com.sydalia.shared.exception.PssInternalException;
import com.sydalia.shared.util.dbms.I3DbQuery;

import java.util.LinkedList;
import java.util.List;

/**
 * A list of SLA definitions loaded from in_db_slas.xml, either all of them or those of one proxy.
 */
public class DbSlaDefinitions {

    /**
     * Queries file.
     */
    private static final String QUERIES_FILE = "in_db_slas.xml";

    /**
     * Slas.
     */
    private LinkedList<DbSlaDefinition> m_slas = new LinkedList<DbSlaDefinition>();

    /**
     * Adds Sla.
     * 
     * @param sla
     *            Sla
     */
    public void add(DbSlaDefinition sla) {
        m_slas.add(sla);
    }

    /**
     * Returns a list of Slas.
     * 
     * @return list of slas
     */
    public LinkedList<DbSlaDefinition> getList() {
        // Returns the internal list itself, so changes made by callers change this object.
        return m_slas;
    }

    /**
     * Loads all Slas.
     * 
     * @return Slas object containing all Slas
     * @throws PssInternalException
     */
    public static DbSlaDefinitions loadAll() throws PssInternalException {
        DbSlaDefinitions dbslas = new DbSlaDefinitions();
        I3DbQuery query = new I3DbQuery("GetAll", QUERIES_FILE);
        while (query.skipToNextRow()) {
            // Each row becomes a definition using an empty field prefix. The list keeps the
            // query's row order.
            DbSlaDefinition sla = new DbSlaDefinition(query.getCurrentRowValues(), "");
            dbslas.add(sla);
        }
        return dbslas;
    }

    /**
     * Loads all Slas by Proxy.
     * 
     * @param dbProxy
     *            Proxy instance
     * @return Slas object containing all Slas
     * @throws PssInternalException
     */
    public static DbSlaDefinitions loadByProxy(DbProxy dbProxy) throws PssInternalException {
        DbSlaDefinitions dbSlas = new DbSlaDefinitions();
        Parameters parameters = new Parameters();
        // The proxy's id is bound under the definition's proxy field name.
        parameters.setParameter(DbSlaDefinition.PROXY, dbProxy.getId());
        I3DbQuery query = new I3DbQuery("GetByProxy", QUERIES_FILE, parameters);
        while (query.skipToNextRow()) {
            DbSlaDefinition sla = new DbSlaDefinition(query.getCurrentRowValues(), "");
            dbSlas.add(sla);
        }
        return dbSlas;
    }

    /**
     * Validates SLA rule.
     * 
     * @param definitionId
     *            target definition id
     * @param proxyId
     *            proxy id or -1 if default target is broker
     * @param definitionEntity
     *            entity identifier.
     * @param definitionTech
     *            technology code
     * @param definitionSlaType
     *            type of SLA
     * @param definitionActivityType
     *            RFC indicator
     * @param ruleValue
     *            string value of the rule
     * @throws PssInternalException
     *             thrown if the rule string is already exist.
     */
    public static void validateRule(Integer definitionId, int proxyId, String definitionEntity, String definitionTech,
            String definitionSlaType, String definitionActivityType, String ruleValue) throws PssInternalException {
        // The rule is valid when no definition matches, or exactly one matches and it is
        // definitionId. Two or more matches always fail, even when both are this definition.
        // definitionId must be non-null whenever exactly one match is found, because it is
        // unboxed.
        List<Integer> definitionsIds = new LinkedList<Integer>();
        if (proxyId == DbProxy.PROXY_ALL_ID) {
            definitionsIds.addAll(DbSlaDefinition.findByEntityTechTypeAndRuleValue(definitionEntity, definitionTech,
                    definitionSlaType, definitionActivityType, ruleValue));
        } else {
            // A proxy's rules are checked against the proxy's own definitions and also against the
            // broker's (proxy -1). A clash with either one rejects the rule.
            definitionsIds.addAll(DbSlaDefinition.findByProxyEntityTechTypeAndRuleValue(proxyId, definitionEntity,
                    definitionTech, definitionSlaType, definitionActivityType, ruleValue));
            // Find also slas for broker
            definitionsIds.addAll(DbSlaDefinition.findByProxyEntityTechTypeAndRuleValue(DbProxy.PROXY_ALL_ID, definitionEntity,
                    definitionTech, definitionSlaType, definitionActivityType, ruleValue));
        }
        // Valid if no instance found or the only instance found is the object itself
        if (definitionsIds.size() <= 1 && (definitionsIds.size() <= 0 || definitionsIds.contains(definitionId.intValue())))
            return;
        // Fail...
        Integer conflictId = definitionsIds.get(0);
        for (Integer id : definitionsIds) {
            if (!id.equals(definitionId)) {
                conflictId = id;
                break;
            }
        }
        String definitionName = DbSlaDefinition.loadById(conflictId.intValue(), true).getName();
        // The clause name comes from the first match other than definitionId, if any. It is loaded
        // as mandatory, so a definition that has disappeared throws instead of producing this
        // error. The error number is 11135.
        PssInternalException e = new PssInternalException("The item '" + ruleValue + "' is already included in the clause '"
                + definitionName + "'");
        e.setErrorNumber(11135);
        e.setParameter("rule-value", ruleValue);
        e.setParameter("name", definitionName);
        e.setParameter("rule", "clause");
        throw e;
    }

}
