/*
 * Maps one group rule row: a rule type, the rule value, flags for SLA and volume use, and three
 * optional numeric custom values. loadObject parses these from the string values of a result row,
 * and fillObjectProperties writes them back as query parameters, in both cases after the
 * superclass has handled its shared columns. The field-name getters point the superclass at
 * in_db_group_rule.xml and at the id, definition id and deleted columns.
 */
package com.sydalia.infra.db;

import com.sydalia.infra.parameters.Parameters;
import com.sydalia.infra.update.core.version.UpdateVersion;
import com.sydalia.shared.exception.PssInternalException;
import com.sydalia.shared.util.dbms.DbField;

import java.util.HashMap;

public class DbGroupRule extends DbDefinitionRule {
	static private final String QUERIES_FILE = "in_db_group_rule.xml";

	/**
	 * DbGroupRules.loadByDefinitionId binds the definition id under DEF_ID, and DbGroupDefinition
	 * searches groups by rule value under the RULE key.
	 */
	public static final String ID = "GROUP_RULE_ID";
	public static final String DEF_ID = "GROUP_DEF_ID";
	public static final String RULE_TYPE = "GROUP_RULE_TYPE";
	public static final String RULE = "GROUP_RULE";
	public static final String RULE_FOR_SLA = "GROUP_RULE_FOR_SLA";
	public static final String RULE_FOR_VOLUME = "GROUP_RULE_FOR_VOLUME";
	public static final String RULE_CUSTOM1 = "GROUP_RULE_CUSTOM1";
	public static final String RULE_CUSTOM2 = "GROUP_RULE_CUSTOM2";
	public static final String RULE_CUSTOM3 = "GROUP_RULE_CUSTOM3";
	public static final String DELETED = "GROUP_RULE_DELETED";

	/**
	 * fillObjectProperties unboxes m_ruleType, m_ruleForSla and m_ruleForVolume, so loadObject or
	 * the setters must set them before it runs.
	 */
	private Integer m_ruleType;
	private String m_rule;
	private Boolean m_ruleForSla;
	private Boolean m_ruleForVolume;
	private Double m_ruleCustom1;
	private Double m_ruleCustom2;
	private Double m_ruleCustom3;

	public DbGroupRule(HashMap<String, String> row, String prefix) throws PssInternalException {
		super(row, prefix);
	}

	public DbGroupRule() throws PssInternalException {
	}

	public DbGroupRule(int id, boolean addMode) {
		super(id, addMode);
	}

	@Override
	protected boolean loadObject(HashMap<String, String> dbResult, UpdateVersion fromVersion) throws PssInternalException {
		super.loadObject(dbResult, fromVersion);

		m_rule = dbResult.get(RULE);

		// construct m_ruleType field
		String rule = dbResult.get(RULE_TYPE);
		// Integer.valueOf throws NumberFormatException when the type column is missing or not
		// numeric, so every row must carry a rule type.
		m_ruleType = Integer.valueOf(rule);

		// define initial values for rule properties
		m_ruleForSla = true;
		m_ruleForVolume = true;

		String ruleForSla = dbResult.get(RULE_FOR_SLA);
		if(!isNull(ruleForSla)) {
			m_ruleForSla = (new DbField(ruleForSla)).getIndication();
		}

		String ruleForVolume = dbResult.get(RULE_FOR_VOLUME);
		if(!isNull(ruleForVolume)) {
			m_ruleForVolume = (new DbField(ruleForVolume)).getIndication();
		}

		// Each custom value is parsed only when present, so "2.5" yields 2.5. An absent value
		// leaves the field at what it held, which is null on a new object.
		String custom = dbResult.get(RULE_CUSTOM1);
		if (!isNull(custom)) {
			m_ruleCustom1 = Double.valueOf(custom);
		}

		custom = dbResult.get(RULE_CUSTOM2);
		if(!isNull(custom)) {
			m_ruleCustom2 = Double.valueOf(custom);
		}

		custom = dbResult.get(RULE_CUSTOM3);
		if(!isNull(custom)) {
			m_ruleCustom3 = Double.valueOf(custom);
		}

		return true;
	}

	@Override
	protected void fillObjectProperties(Parameters properties, boolean isForDb) throws PssInternalException {
		super.fillObjectProperties(properties, isForDb);

		// Throws NullPointerException if the rule type was never set.
		properties.setParameter(RULE_TYPE, m_ruleType.intValue());
		properties.setParameter(RULE, m_rule);

		// DbField.toIndication turns the flags back into the column form that getIndication reads
		// in loadObject.
		properties.setParameter(RULE_FOR_SLA, DbField.toIndication(m_ruleForSla.booleanValue()));
		properties.setParameter(RULE_FOR_VOLUME, DbField.toIndication(m_ruleForVolume.booleanValue()));

		// An unset custom value is handed to DbField.wrapNullableNonQuated as null.
		properties.setParameter(RULE_CUSTOM1, DbField.wrapNullableNonQuated(m_ruleCustom1));
		properties.setParameter(RULE_CUSTOM2, DbField.wrapNullableNonQuated(m_ruleCustom2));
		properties.setParameter(RULE_CUSTOM3, DbField.wrapNullableNonQuated(m_ruleCustom3));
	}

	@Override
	protected String getIdFieldName() {
		return ID;
	}
	@Override
	protected String getQueryFileName() {
		return QUERIES_FILE;
	}

	@Override
	protected String getDefinitionIdFieldName() {
		return DEF_ID;
	}

	@Override
	protected String getDeletedFieldName() {
		return DELETED;
	}

	public Integer getRuleType() {
		return m_ruleType;
	}

	public String getRule() {
		return m_rule;
	}

	public void setRuleType(int type) {
		m_ruleType = type;
	}

	public void setRuleForSla(boolean forSla) {
		m_ruleForSla = forSla;
	}

	public void setRuleForVolume(boolean forVolume) {
		m_ruleForVolume = forVolume;
	}

	public Double getRuleCustom1() {
		return m_ruleCustom1;
	}

	public Double getRuleCustom2() {
		return m_ruleCustom2;
	}

	public Double getRuleCustom3() {
		return m_ruleCustom3;
	}

	public Boolean getRuleForSla() {
		return m_ruleForSla;
	}

	public Boolean getRuleForVolume() {
		return m_ruleForVolume;
	}

	public void setRuleCustom1(Double ruleCustom) {
		m_ruleCustom1 = ruleCustom;
	}

	public void setRuleCustom2(Double ruleCustom) {
		m_ruleCustom2 = ruleCustom;
	}

	public void setRuleCustom3(Double ruleCustom) {
		m_ruleCustom3 = ruleCustom;
	}

	public void setRule(String rule) {
		m_rule = rule;
	}
}
