package com.sydalia.infra.db;

import com.sydalia.infra.parameters.Parameters;
import com.sydalia.infra.update.core.version.UpdateVersion;
import com.sydalia.shared.exception.PssInternalException;
import com.sydalia.shared.retriever.RetrieverException;
import com.sydalia.shared.util.dbms.DbField;
import com.sydalia.shared.util.dbms.I3DbQuery;
import com.sydalia.web.setup.components.RegisteredProductWeb;

import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

import org.jdom.Element;

/**
 * One SLA definition row, stored through DbDefinition using the queries in in_db_sla.xml. Red and
 * yellow must be set before saving, but not-responding may stay null.
 */
public class DbSlaDefinition extends DbDefinition {
    /**
     * Queries file.
     */
    private static final String QUERIES_FILE = "in_db_sla.xml";

    /**
     * Id field.
     */
    public static final String ID = "SLA_ID";

    /**
     * Proxy field.
     */
    public static final String PROXY = "SLA_PROXY";

    /**
     * Name field.
     */
    private static final String NAME = "SLA_NAME";

    /**
     * Entity id field.
     */
    private static final String ENTITY_ID = "SLA_ENTITY_ID";

    /**
     * Type field.
     */
    private static final String SLA_TYPE = "SLA_TYPE";

    /**
     * Technology code field.
     */
    private static final String TECHNOLOGY_CODE = "SLA_TE_CODE";

    /**
     * AN code field.
     */
    private static final String AN_CODE = "SLA_AN_CODE";

    /**
     * Red field.
     */
    private static final String RED = "SLA_RED";

    /**
     * Yellow field.
     */
    private static final String YELLOW = "SLA_YELLOW";

    /**
     * Not-responding field.
     */
    private static final String NOT_RESPONDING = "SLA_NOT_RESPONDING";

    /**
     * Rfc indicator field.
     */
    private static final String RFC_IND = "SLA_RFC_IND";

    /**
     * Deleted field.
     */
    private static final String DELETED = "SLA_DELETED";

    /**
     * Entity id.
     */
    private String m_entityId;

    /**
     * Type.
     */
    private String m_type;

    /**
     * Technology code.
     */
    private String m_technologyCode;

    /**
     * An code.
     */
    private String m_anCode;

    /**
     * Red.
     */
    private Integer m_red;

    /**
     * Yellow.
     */
    private Integer m_yellow;

    /**
     * Not-responding.
     */
    private Integer m_notResponding;

    /**
     * Rfc indicator.
     */
    private String m_rfcInd;

    /**
     * Constructor.
     * 
     * @param row
     * @param prefix
     * @throws PssInternalException
     */
    public DbSlaDefinition(HashMap<String, String> row, String prefix) throws PssInternalException {
        super(row, prefix);
    }

    /**
     * Constructor for add mode.
     * 
     * @throws PssInternalException
     */
    public DbSlaDefinition() throws PssInternalException {
        super();
    }

    /**
     * Constructor.
     * 
     * @param id
     * @param addMode
     */
    public DbSlaDefinition(int id, boolean addMode) {
        super(id, addMode);
    }

    /**
     * Converts the class to parameters object.
     * 
     * @param properties
     * @param isForDb
     * @throws PssInternalException
     */
    @Override
    protected void fillObjectProperties(Parameters properties, boolean isForDb) throws PssInternalException {
        // Red and yellow are unboxed here, so both must be non-null before saving or a
        // NullPointerException is thrown. Not-responding is the only nullable number and goes
        // through DbField.wrapNullableNonQuated.
        super.fillObjectProperties(properties, isForDb);
        properties.setParameter(ENTITY_ID, m_entityId);
        properties.setParameter(SLA_TYPE, m_type);
        properties.setParameter(TECHNOLOGY_CODE, m_technologyCode);
        properties.setParameter(AN_CODE, m_anCode);
        properties.setParameter(RED, m_red.intValue());
        properties.setParameter(YELLOW, m_yellow.intValue());
        properties.setParameter(NOT_RESPONDING, DbField.wrapNullableNonQuated(m_notResponding));
        properties.setParameter(RFC_IND, m_rfcInd);
    }

    /**
     * Initializes the object from result and current version.
     * 
     * @param dbResult
     * @param fromVersion
     * @throws PssInternalException
     */
    @Override
    protected boolean loadObject(HashMap<String, String> dbResult, UpdateVersion fromVersion) throws PssInternalException {
        super.loadObject(dbResult, fromVersion);
        // The row is read in this order for a reason: technology code and red must be loaded
        // before the version check below, because the default not-responding value is computed
        // from them.
        m_entityId = dbResult.get(ENTITY_ID);
        m_type = dbResult.get(SLA_TYPE);
        m_technologyCode = dbResult.get(TECHNOLOGY_CODE);
        m_anCode = dbResult.get(AN_CODE);
        // RED and YELLOW must hold integer text; a missing or non-numeric value makes parseInt
        // throw NumberFormatException.
        m_red = Integer.parseInt(dbResult.get(RED));
        m_yellow = Integer.parseInt(dbResult.get(YELLOW));
        String notResponding = dbResult.get(NOT_RESPONDING);
        // A not-responding value that isNull accepts stays null rather than reaching parseInt.
        if (isNull(notResponding))
            m_notResponding = null;
        else
            m_notResponding = Integer.parseInt(notResponding);
        // Only rows loaded from a version before 9.0.0 get the default, and only when their
        // not-responding value is still null.
        if (!isAtLeastVersion(fromVersion, "9.0.0")) {
            setDefaultNotResponding(this);
        }
        m_rfcInd = dbResult.get(RFC_IND);
        return true;
    }

    /**
     * Finds ID by name.
     * 
     * @param name
     * @return data or null if not found
     * @throws PssInternalException
     */
    private static Integer findIdByName(String name) throws PssInternalException {
        // Returns the ID of the first matching row only, or null when the query returns no rows. A
        // non-numeric ID makes new Integer throw NumberFormatException.
        try {
            Parameters queryParameters = new Parameters();
            queryParameters.setParameter(NAME, name);
            I3DbQuery query = new I3DbQuery("GetSlaIdByName", QUERIES_FILE, queryParameters);
            if (!query.skipToNextRow()) {
                return null;
            } else {
                String id = query.getCurrentRowColumnValue(ID);
                return new Integer(id);
            }
        } catch (RetrieverException e) {
            throw new DatabaseException(e, "error loading SLA by name (" + name + ")");
        }
    }

    /**
     * Loads SLA by name.
     * 
     * @param name
     *            SLA name
     * @param mandatory
     * @return SLA object
     * @throws PssInternalException
     */
    public static DbSlaDefinition loadByName(String name, boolean mandatory) throws PssInternalException {
        // When mandatory is false, an unknown name returns null instead of throwing.
        Integer id = findIdByName(name);
        if (id == null) {
            if (mandatory) {
                DatabaseException e = new DatabaseException(null, "SLA not found");
                // Error 17595 carries the SLA name under the "server" parameter.
                e.setErrorNumber(17595);
                e.setParameter("server", name);
                throw e;
            }
            return null;
        }
        return loadById(id.intValue(), mandatory);
    }

    /**
     * Loads SLA by id.
     * 
     * @param id
     *            SLA id
     * @param mandatory
     *            is mandatory
     * @return SLA object
     * @throws PssInternalException
     */
    public static DbSlaDefinition loadById(int id, boolean mandatory) throws PssInternalException {
        // Passing mandatory to loadObjectFromDb decides whether a missing row throws.
        DbSlaDefinition definition = new DbSlaDefinition(id, false);
        return (DbSlaDefinition) definition.loadObjectFromDb(mandatory);
    }

    /*
     * (non-Javadoc)
     * 
     * @see com.sydalia.infra.db.DbDefinition#getIdFieldName()
     */
    @Override
    protected String getIdFieldName() {
        return ID;
    }

    /*
     * (non-Javadoc)
     * 
     * @see com.sydalia.infra.db.DbDefinition#getNameFieldName()
     */
    @Override
    protected String getNameFieldName() {
        return NAME;
    }

    /*
     * (non-Javadoc)
     * 
     * @see com.sydalia.infra.db.DbDefinition#getProxyIdFieldName()
     */
    @Override
    protected String getProxyIdFieldName() {
        return PROXY;
    }

    /*
     * (non-Javadoc)
     * 
     * @see com.sydalia.infra.db.DbDefinition#getQueryFileName()
     */
    @Override
    protected String getQueryFileName() {
        return QUERIES_FILE;
    }

    /*
     * (non-Javadoc)
     * 
     * @see com.sydalia.infra.db.DbDefinition#getDeletedFieldName()
     */
    @Override
    protected String getDeletedFieldName() {
        return DELETED;
    }

    /*
     * (non-Javadoc)
     * 
     * @see com.sydalia.infra.db.DbDefinition#getRules(boolean)
     */
    @Override
    public List<DbDefinitionRule> getRules(boolean includeDeleted) throws PssInternalException {
        // Rules come back in the order the GetByDefId query returns them; deleted ones are
        // filtered here, not by the query.
        DbSlaRules rules = DbSlaRules.loadByDefinitionId(getId());
        List<DbDefinitionRule> definitionRules = new LinkedList<DbDefinitionRule>();
        // This is equivalent to includeDeleted || !deleted: deleted rules are kept only when
        // includeDeleted is true.
        for (DbSlaRule rule : rules.getList())
            if ((includeDeleted && rule.getDeleted()) || (!rule.getDeleted()))
                definitionRules.add(rule);
        return definitionRules;
    }

    // Getters/ Setters

    /**
     * Setter for an code.
     * 
     * @param code
     */
    public void setAnCode(String code) {
        m_anCode = code;
    }

    /**
     * Setter for entity id.
     * 
     * @param id
     */
    public void setEntityId(String id) {
        m_entityId = id;
    }

    /**
     * Setter for SLA type.
     * 
     * @param type
     */
    public void setType(String type) {
        m_type = type;
    }

    /**
     * Setter for technology code.
     * 
     * @param code
     */
    public void setTeCode(String code) {
        m_technologyCode = code;
    }

    public void setTechnologyCode(String code) {
        setTeCode(code);
    }

    /**
     * Setter for Red.
     * 
     * @param red
     */
    public void setRed(Integer red) {
        m_red = red;
    }

    /**
     * Setter for Yellow.
     * 
     * @param yellow
     */
    public void setYellow(Integer yellow) {
        m_yellow = yellow;
    }

    /**
     * Setter for Not-responding.
     * 
     * @param notResponding
     */
    public void setNotResponding(Integer notResponding) {
        m_notResponding = notResponding;
    }

    /**
     * Setter for rfc indicator.
     * 
     * @param ind
     */
    public void setRfcInd(String ind) {
        m_rfcInd = ind;
    }

    // Getters

    /**
     * Getter for entity id.
     * 
     * @return
     */
    public String getEntityId() {
        return m_entityId;
    }

    /**
     * Getter for SLA type.
     * 
     * @return
     */
    public String getType() {
        return m_type;
    }

    /**
     * Getter for technology code.
     * 
     * @return
     */
    public String getTechnologyCode() {
        return m_technologyCode;
    }

    /**
     * Getter for an code.
     * 
     * @return
     */
    public String getAnCode() {
        return m_anCode;
    }

    /**
     * Getter for Red.
     * 
     * @return
     */
    public Integer getRed() {
        return m_red;
    }

    /**
     * Getter for Yellow.
     * 
     * @return
     */
    public Integer getYellow() {
        return m_yellow;
    }

    /**
     * Getter for Not-responding.
     * 
     * @return
     */
    public Integer getNotResponding() {
        return m_notResponding;
    }

    /**
     * Getter for rfc indicator.
     * 
     * @return
     */
    public String getRfcInd() {
        return m_rfcInd;
    }

    /**
     * @param definitionEntity
     * @param definitionTech
     * @param definitionSlaType
     * @param definitionActivityType
     * @param ruleValue
     * @return
     * @throws PssInternalException
     */
    public static Collection<? extends Integer> findByEntityTechTypeAndRuleValue(String definitionEntity,
            String definitionTech, String definitionSlaType, String definitionActivityType, String ruleValue)
            throws PssInternalException {
        try {
            // Returns the matching definition IDs in row order, or an empty list when nothing
            // matches.
            List<Integer> definitionIds = new LinkedList<Integer>();
            Parameters queryParameters = new Parameters();
            queryParameters.setParameter(SLA_TYPE, definitionSlaType);
            queryParameters.setParameter(TECHNOLOGY_CODE, definitionTech);
            queryParameters.setParameter(ENTITY_ID, definitionEntity);
            // The AN code parameter receives the same value as the technology code.
            queryParameters.setParameter(AN_CODE, definitionTech);
            queryParameters.setParameter(RFC_IND, definitionActivityType);
            queryParameters.setParameter("SLA_RULE", ruleValue);
            I3DbQuery query = new I3DbQuery("GetSlaIdByEntityTechTypeAndRuleValue", QUERIES_FILE, queryParameters);
            List rows = I3DbQuery.getListOfRows(query.getResult());
            for (Iterator it = rows.iterator(); it.hasNext();) {
                // Every row must have a numeric ID child; otherwise Integer.valueOf throws
                // NumberFormatException.
                String id = ((Element) it.next()).getChildText(ID);
                definitionIds.add(Integer.valueOf(id));
            }
            return definitionIds;
        } catch (RetrieverException e) {
            throw new DatabaseException(e, "error loading Sla by Entity, Tech, Type And RuleValue (" + definitionEntity
                    + "/" + definitionTech + "/" + definitionSlaType + "/" + ruleValue + ")");
        }
    }

    /**
     * @param proxyId
     * @param definitionEntity
     * @param definitionTech
     * @param definitionSlaType
     * @param definitionActivityType
     * @param ruleValue
     * @return
     * @throws PssInternalException
     */
    public static Collection<? extends Integer> findByProxyEntityTechTypeAndRuleValue(int proxyId,
            String definitionEntity, String definitionTech, String definitionSlaType, String definitionActivityType,
            String ruleValue) throws PssInternalException {
        try {
            // Same as findByEntityTechTypeAndRuleValue but limited to one proxy. validateRule
            // passes -1 here to search the broker's definitions.
            List<Integer> definitionIds = new LinkedList<Integer>();
            Parameters queryParameters = new Parameters();
            queryParameters.setParameter(PROXY, proxyId);
            queryParameters.setParameter(SLA_TYPE, definitionSlaType);
            queryParameters.setParameter(TECHNOLOGY_CODE, definitionTech);
            queryParameters.setParameter(ENTITY_ID, definitionEntity);
            queryParameters.setParameter(AN_CODE, definitionTech);
            queryParameters.setParameter(RFC_IND, definitionActivityType);
            queryParameters.setParameter("SLA_RULE", ruleValue);
            I3DbQuery query = new I3DbQuery("GetSlaIdByProxyEntityTechTypeAndRuleValue", QUERIES_FILE, queryParameters);
            List rows = I3DbQuery.getListOfRows(query.getResult());
            for (Iterator it = rows.iterator(); it.hasNext();) {
                String id = ((Element) it.next()).getChildText(ID);
                definitionIds.add(Integer.valueOf(id));
            }
            return definitionIds;
        } catch (RetrieverException e) {
            throw new DatabaseException(e, "error loading Sla by Proxy, Entity, Tech, Type And RuleValue (" + proxyId
                    + "/" + definitionEntity + "/" + definitionTech + "/" + definitionSlaType + "/" + ruleValue + ")");
        }
    }

    /**
     * Sets a default value to the SLA's NOT-RESPONDING field according to its techology.
     * 
     * @param sla
     */
    public static void setDefaultNotResponding(DbSlaDefinition sla) {
        // Only web-technology SLAs without a not-responding value get the default; all others are
        // left unchanged. Red must be non-null in that case.
        if (sla.getNotResponding() == null && RegisteredProductWeb.TECHNOLOGY_WEB.equals(sla.getTechnologyCode())) {
            // The default is four times red. For example, red 500 gives not-responding 2000.
            sla.setNotResponding(new Integer(sla.getRed().intValue() * 4));
        }
    }
}
