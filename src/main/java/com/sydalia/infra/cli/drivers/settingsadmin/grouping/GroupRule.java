/*
 * Holds one rule's raw attribute strings from the import file and turns them into a new
 * DbGroupRule row for a given group definition. The GROUP_RULE_* constants are the attribute names
 * shared by the grouping importer and exporter. insertToInfraDb always adds a row, and
 * Group.insertToInfraDb decides whether a rule is already present.
 */
package com.sydalia.infra.cli.drivers.settingsadmin.grouping;

import com.sydalia.infra.cli.CliLogger;
import com.sydalia.infra.cli.drivers.settingsadmin.DialogEntityRule;
import com.sydalia.infra.db.DbGroupDefinition;
import com.sydalia.infra.db.DbGroupRule;
import com.sydalia.shared.exception.PssInternalException;
import com.sydalia.shared.util.dbms.DbField;

public class GroupRule extends DialogEntityRule
{
    public static final String GROUP_RULE_NAME = "name";
    public static final String GROUP_RULE_FOR_SLA = "RULE_FOR_SLA";
    public static final String GROUP_RULE_FOR_VOLUME = "RULE_FOR_VOLUME";
    public static final String GROUP_RULE_CUSTOM1 = "RULE_CUSTOM1";
    public static final String GROUP_RULE_CUSTOM2 = "RULE_CUSTOM2";
    public static final String GROUP_RULE_CUSTOM3 = "RULE_CUSTOM3";


    private String m_name;
    private String m_forSla;
    private String m_forVolume;
    private String m_custom1;
    private String m_custom2;
    private String m_custom3;

    public String getName()
    {
        return m_name;
    }

    public void setName(String name)
    {
        m_name = name;
    }

    public void setForSla(String forSla)
    {
        m_forSla = forSla;
    }

    public void setForVolume(String forVolume)
    {
        m_forVolume = forVolume;
    }

    public void setCustom1(String custom1)
    {
        m_custom1 = custom1;
    }

    public void setCustom2(String custom2)
    {
        m_custom2 = custom2;
    }

    public void setCustom3(String custom3)
    {
        m_custom3 = custom3;
    }

    public void insertToInfraDb(DbGroupDefinition dbGroupDefinition) throws PssInternalException
    {
        DbGroupRule dbGroupRule = new DbGroupRule();

        dbGroupRule.setDefinitionId(dbGroupDefinition.getId());
        dbGroupRule.setRule(getName());
        // The rule type is derived from the rule name itself through the inherited isRegExp check.
        dbGroupRule.setRuleType(isRegExp(getName()));

        dbGroupRule.setRuleForSla(getIndicatorValue(m_forSla));
        dbGroupRule.setRuleForVolume(getIndicatorValue(m_forVolume));
        dbGroupRule.setRuleCustom1(getCustomValue(m_custom1));
        dbGroupRule.setRuleCustom2(getCustomValue(m_custom2));
        dbGroupRule.setRuleCustom3(getCustomValue(m_custom3));

        dbGroupRule.add();
        String message = "Rule name '" + getName() + "' was added to Group '" + dbGroupDefinition.getName() + "'";

        CliLogger.getLogger().fine("1002200", message, new Object[]{message});
    }

    private boolean getIndicatorValue(String value)
    {
        // A missing or empty indicator defaults to true; any other text is interpreted by
        // DbField.getIndication.
        if(value == null || value.length() == 0)
        {
            return true;
        }

        return new DbField(value).getIndication();
    }

    private Double getCustomValue(String custom)
    {
        // Missing or empty values become null, so an exported custom value of "" comes back as
        // null. Other text is parsed as a double, for example "2.5" becomes 2.5, and non-numeric
        // text throws NumberFormatException out of insertToInfraDb.
        if(custom == null || custom.length() == 0)
        {
            return null;
        }

        return Double.parseDouble(custom);
    }
}
