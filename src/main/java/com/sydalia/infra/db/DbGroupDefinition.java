/*
 * Maps a group definition row to an object and offers static lookups that run named queries from
 * in_db_group.xml. Entity and source are the only columns held here. loadObject reads them from a
 * result row and fillObjectProperties writes them back, in both cases after the superclass has
 * handled its shared columns. The field-name getters tell the superclass which columns hold the
 * id, name, proxy and deleted flag. The static finders bind query parameters, run the query, turn
 * the ID column into Integers and wrap any RetrieverException in DatabaseException, while getRules
 * pulls the group's rules through DbGroupRules.
 */
package com.sydalia.infra.db;

import com.sydalia.infra.parameters.Parameters;
import com.sydalia.infra.update.core.version.UpdateVersion;
import com.sydalia.shared.exception.PssInternalException;
import com.sydalia.shared.retriever.RetrieverException;
import com.sydalia.shared.util.dbms.I3DbQuery;

import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;

import org.jdom.Element;

public class DbGroupDefinition extends DbDefinition {
    /**
     * Every named query in this class is read from this file, and getQueryFileName returns it so
     * the superclass uses the same file.
     */
    private static final String QUERIES_FILE = "in_db_group.xml";

    public static final String ID = "GROUP_ID";
    /**
     * PROXY is also the parameter key that DbGroupDefinitions.loadByProxy and
     * DbGroupRules.loadByProxy bind the proxy id under.
     */
    public static final String PROXY = "GROUP_PROXY";
    private static final String NAME = "GROUP_NAME";
    public static final String ENTITY = "GROUP_ENTITY";
    public static final String SOURCE = "GROUP_SOURCE";
    private static final String DELETED = "GROUP_DELETED";

    /**
     * These hold only what loadObject or the setters have put there.
     */
    private String m_entity;
    private String m_source;

    public DbGroupDefinition(HashMap<String, String> row, String prefix) throws PssInternalException {
        super(row, prefix);
    }

    public DbGroupDefinition() throws PssInternalException {
    }

    public DbGroupDefinition(int id, boolean addMode) {
        super(id, addMode);
    }

    @Override
    protected void fillObjectProperties(Parameters properties, boolean isForDb) throws PssInternalException {
        // The superclass writes its shared properties first, and entity and source are added under
        // the same keys that loadObject reads.
        super.fillObjectProperties(properties, isForDb);
        properties.setParameter(ENTITY, m_entity);
        properties.setParameter(SOURCE, m_source);
    }

    @Override
    protected boolean loadObject(HashMap<String, String> dbResult, UpdateVersion fromVersion) throws PssInternalException {
        // The superclass result is not used. A row without SOURCE or ENTITY leaves that field
        // null, since HashMap.get returns null for an absent key, and this method returns true in
        // every case.
        super.loadObject(dbResult, fromVersion);
        m_source = dbResult.get(SOURCE);
        m_entity = dbResult.get(ENTITY);
        return true;
    }

    /**
     * Returns the id from the first row of GetGroupIdByName, or null when the query gives no rows,
     * and any further rows are not read. A non-numeric ID value makes the Integer constructor
     * throw NumberFormatException.
     */
    private static Integer findIdByName(String name) throws PssInternalException {
        Integer id;

        try {
            Parameters queryParameters = new Parameters();
            queryParameters.setParameter(NAME, name);

            I3DbQuery query = new I3DbQuery("GetGroupIdByName", QUERIES_FILE, queryParameters);

            if (!query.skipToNextRow()) {
                id = null;
            } else {
                String idStr = query.getCurrentRowColumnValue(ID);
                id = new Integer(idStr);
            }
        } catch (RetrieverException e) {
            throw new DatabaseException(e, "error loading Group by name (" + name + ")");
        }

        return id;
    }

    /**
     * With mandatory true, a missing name throws DatabaseException with error number 17595 and the
     * name as a parameter. With false it returns null. A found id gives an instance built with
     * addMode false, whose columns are not read here.
     */
    public static DbGroupDefinition loadByName(String name, boolean mandatory) throws PssInternalException {
        Integer id = findIdByName(name);
        if (id == null) {
            // DbGroupDefinition not found - mandatory test
            if (mandatory) {
                DatabaseException e = new DatabaseException(null, "Group not found");
                e.setErrorNumber(17595);
                e.setParameter("server", name);
                throw e;
            }

            // DbGroupDefinition not found but OK
            return null;
        }

        // DbGroupDefinition is found
        return new DbGroupDefinition(id, false);

    }

    /**
     * Follows the same pattern as findIdByName but filters on name, entity, source and the proxy's
     * id. proxy must be non-null because its id is read, and the method returns null when nothing
     * matches.
     */
    public static Integer loadByProxyNameEntityAndSource(DbProxy proxy, String name, String entity, String source, boolean mandatory) throws PssInternalException {
        Integer id;

        try {
            Parameters queryParameters = new Parameters();
            queryParameters.setParameter(NAME, name);
            queryParameters.setParameter(ENTITY, entity);
            queryParameters.setParameter(SOURCE, source);
            queryParameters.setParameter(PROXY, proxy.getId());

            I3DbQuery query = new I3DbQuery("GetGroupIdByProxyNameEntityAndSource", QUERIES_FILE, queryParameters);

            if (!query.skipToNextRow()) {
                id = null;
            } else {
                String idStr = query.getCurrentRowColumnValue(ID);
                id = new Integer(idStr);
            }
        } catch (RetrieverException e) {
            throw new DatabaseException(e, "error loading Group by name (" + name + ")");
        }

        return id;
    }


    /**
     * Builds the instance for id, then lets the superclass's loadObjectFromDb read it with
     * mandatory passed through, and casts the result back to this class.
     */
    public static DbGroupDefinition loadById(int id, boolean mandatory) throws PssInternalException {
        DbGroupDefinition group = new DbGroupDefinition(id, false);

        // Load this object from the database
        return (DbGroupDefinition) group.loadObjectFromDb(mandatory);
    }

    /**
     * These getters give the superclass the column names and query file for the group table.
     */
    @Override
    protected String getIdFieldName() {
        return ID;
    }

    @Override
    protected String getNameFieldName() {
        return NAME;
    }

    @Override
    protected String getProxyIdFieldName() {
        return PROXY;
    }

    @Override
    protected String getQueryFileName() {
        return QUERIES_FILE;
    }

    @Override
    protected String getDeletedFieldName() {
        return DELETED;
    }

    @Override
    public List<DbDefinitionRule> getRules(boolean includeDeleted) throws PssInternalException {
        DbGroupRules rules = DbGroupRules.loadByDefinitionId(getId());

        List<DbDefinitionRule> definitionRules = new LinkedList<DbDefinitionRule>();

        for (DbGroupRule rule : rules) {
            // The condition reduces to includeDeleted || !deleted: live rules are always kept and
            // deleted ones only when includeDeleted is true. For example, with includeDeleted
            // false and rules flagged [false, true], only the first is returned.
            if ((includeDeleted && rule.getDeleted()) || !rule.getDeleted()) {
                definitionRules.add(rule);
            }
        }

        return definitionRules;
    }

    /**
     * Collects the id of every row matching the entity, source and rule value by reading the ID
     * child text of each JDOM row element, so no match gives an empty list. validateRule uses this
     * for the all-proxy case.
     */
    public static Collection<? extends Integer> findByEntitySourceAndRuleValue(String definitionEntity, String definitionSource, String ruleValue) throws PssInternalException {
        try {
            List<Integer> definitionIds = new LinkedList<Integer>();

            Parameters queryParameters = new Parameters();
            queryParameters.setParameter(ENTITY, definitionEntity);
            queryParameters.setParameter(SOURCE, definitionSource);
            queryParameters.setParameter(DbGroupRule.RULE, ruleValue);

            I3DbQuery query = new I3DbQuery("GetGroupIdByEntitySourceAndRuleValue", QUERIES_FILE, queryParameters);

            List<?> rows = I3DbQuery.getListOfRows(query.getResult());
            for (Object row : rows) {
                Element rowElement = (Element) row;
                String id = rowElement.getChildText(ID);
                definitionIds.add(Integer.valueOf(id));
            }

            return definitionIds;
        } catch (RetrieverException e) {
            throw new DatabaseException(e, "error loading Sla by Entity, Source And RuleValue (" + definitionEntity + "/" + definitionSource + "/" + ruleValue + ")");
        }
    }

    /**
     * Works like findByEntitySourceAndRuleValue with the proxy id added as a filter. validateRule
     * calls it twice, once for the given proxy and once for PROXY_ALL_ID.
     */
    public static Collection<? extends Integer> findByProxyEntityTechTypeAndRuleValue(int proxyId, String definitionEntity, String definitionSource, String ruleValue) throws PssInternalException {
        try {
            List<Integer> definitionIds = new LinkedList<Integer>();

            Parameters queryParameters = new Parameters();
            queryParameters.setParameter(PROXY, proxyId);
            queryParameters.setParameter(ENTITY, definitionEntity);
            queryParameters.setParameter(SOURCE, definitionSource);
            queryParameters.setParameter(DbGroupRule.RULE, ruleValue);

            I3DbQuery query = new I3DbQuery("GetGroupIdByProxyEntitySourceAndRuleValue", QUERIES_FILE, queryParameters);

            List<?> rows = I3DbQuery.getListOfRows(query.getResult());
            for (Object row : rows) {
                Element rowElement = (Element) row;
                String id = rowElement.getChildText(ID);
                definitionIds.add(Integer.valueOf(id));
            }

            return definitionIds;
        } catch (RetrieverException e) {
            throw new DatabaseException(e, "error loading Sla by Proxy, Entity, Source And RuleValue (" + proxyId + "/" + definitionEntity + "/" + definitionSource + "/" + ruleValue + ")");
        }
    }

    /**
     * Returns the field as it stands, without calling load().
     */
    public String getEntity() {
        return m_entity;
    }

    public String getSource() {
        return m_source;
    }

    /**
     * The technology code of a group is kept as its source.
     */
    public String getTechnology() throws PssInternalException {
        // Unlike getSource, this calls load() first, so it also serves an instance created from an
        // id alone, such as one returned by loadByName.
        load();
        return m_source;
    }

    public void setEntity(String entity) {
        m_entity = entity;
    }

    public void setSource(String source) {
        m_source = source;
    }
}
