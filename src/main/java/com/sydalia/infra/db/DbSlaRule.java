package com.sydalia.infra.db;

import com.sydalia.infra.parameters.Parameters;
import com.sydalia.infra.update.core.version.UpdateVersion;
import com.sydalia.shared.exception.PssInternalException;

import java.util.HashMap;

/**
 * One rule of an SLA definition, linked to it through SLA_DEF_ID and stored using
 * in_db_sla_rule.xml.
 */
public class DbSlaRule extends DbDefinitionRule {
    /**
     * Queries file.
     */
    private static final String QUERIES_FILE = "in_db_sla_rule.xml";

    /**
     * Rule ID field.
     */
    public static final String ID = "SLA_RULE_ID";

    /**
     * Definition ID field.
     */
    public static final String DEF_ID = "SLA_DEF_ID";

    /**
     * Rule type field.
     */
    public static final String RULE_TYPE = "SLA_RULE_TYPE";

    /**
     * Rule field.
     */
    public static final String RULE = "SLA_RULE";

    /**
     * Deleted field.
     */
    public static final String DELETED = "SLA_RULE_DELETED";

    /**
     * Rule type.
     */
    private Integer m_ruleType;

    /**
     * Rule.
     */
    private String m_rule;

    /**
     * Constructor.
     * 
     * @param row
     * @param prefix
     * @throws PssInternalException
     */
    public DbSlaRule(HashMap<String, String> row, String prefix) throws PssInternalException {
        super(row, prefix);
    }

    /**
     * Constructor.
     * 
     * @throws PssInternalException
     */
    public DbSlaRule() throws PssInternalException {
        super();
    }

    /**
     * Constructor.
     * 
     * @param id
     * @param addMode
     */
    public DbSlaRule(int id, boolean addMode) {
        super(id, addMode);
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
        // RULE_TYPE must hold integer text; a null or non-numeric value makes Integer.valueOf
        // throw NumberFormatException.
        m_rule = dbResult.get(RULE);
        m_ruleType = Integer.valueOf(dbResult.get(RULE_TYPE));
        return true;
    }

    /*
     * (non-Javadoc)
     * 
     * @see com.sydalia.infra.db.DbDefinitionRule#fillObjectProperties(com.sydalia.infra.parameters.Parameters, boolean)
     */
    @Override
    protected void fillObjectProperties(Parameters properties, boolean isForDb) throws PssInternalException {
        super.fillObjectProperties(properties, isForDb);
        // The rule type is unboxed, so it must be set before saving or a NullPointerException is
        // thrown.
        properties.setParameter(RULE_TYPE, m_ruleType.intValue());
        properties.setParameter(RULE, m_rule);
    }

    /*
     * (non-Javadoc)
     * 
     * @see com.sydalia.infra.db.DbDefinitionRule#getIdFieldName()
     */
    @Override
    protected String getIdFieldName() {
        return ID;
    }

    /*
     * (non-Javadoc)
     * 
     * @see com.sydalia.infra.db.DbDefinitionRule#getQueryFileName()
     */
    @Override
    protected String getQueryFileName() {
        return QUERIES_FILE;
    }

    /*
     * (non-Javadoc)
     * 
     * @see com.sydalia.infra.db.DbDefinitionRule#getDefinitionIdFieldName()
     */
    @Override
    protected String getDefinitionIdFieldName() {
        // DbSlaRules.loadByDefinitionId binds this same field name to select the rules of one
        // definition.
        return DEF_ID;
    }

    /**
     * Gets the deleted fields name.
     * 
     * @return the deleted fields name
     */
    @Override
    protected String getDeletedFieldName() {
        return DELETED;
    }

    /**
     * Gets the rule type.
     * 
     * @return the rule type
     */
    public Integer getRuleType() {
        return m_ruleType;
    }

    /**
     * Gets the rule.
     * 
     * @return the rule
     */
    public String getRule() {
        return m_rule;
    }

    /**
     * Sets the rule type.
     * 
     * @param type
     *            the type
     */
    public void setRuleType(Integer type) {
        m_ruleType = type;
    }

    /**
     * Sets the rule.
     * 
     * @param rule
     *            the rule
     */
    public void setRule(String rule) {
        m_rule = rule;
    }
}
