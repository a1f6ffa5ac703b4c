/*
 * Supplies the grouping-specific parts of a settings export: the predefined query that lists
 * grouping settings, how one query row becomes a group definition element or a rule element, and
 * how a row is filled from stored group objects. The row child names written in
 * setExportRowAttributesFromDbObject (NAME, RULE_NAME, ENTITY, TECHNOLOGY and the RULE_* names)
 * are the ones initDefinition and initSon read. The attribute names come from Group and GroupRule
 * constants, so the exported file carries the attributes ImportGroupingSettings reads back.
 */
package com.sydalia.infra.cli.drivers.settingsadmin.grouping;

import com.sydalia.infra.cli.drivers.settingsadmin.ExportSettings;
import com.sydalia.infra.db.DbDefinitionRule;
import com.sydalia.infra.db.DbGroupDefinition;
import com.sydalia.infra.db.DbGroupRule;
import com.sydalia.shared.exception.PssInternalException;

import org.jdom.Element;

public class ExportGroupingSettings extends ExportSettings
{
    private static final String RULE_FOR_SLA = "RULE_FOR_SLA";
    private static final String RULE_FOR_VOLUME = "RULE_FOR_VOLUME";
    private static final String RULE_CUSTOM1 = "RULE_CUSTOM1";
    private static final String RULE_CUSTOM2 = "RULE_CUSTOM2";
    private static final String RULE_CUSTOM3 = "RULE_CUSTOM3";


    public ExportGroupingSettings()
    {
        super("grouping", "group", "identifier");
    }

    protected String getDefinitionsPredefinedQueryFileName()
    {
        return "in_cli2_predefined_queries.xml";
    }

    protected String getDefinitionsPredefinedQueryName()
    {
        return "get-grouping-settings";
    }

    protected String getDefinitionsDatabasePool()
    {
        return "main";
    }

    protected Element initSon(String dialogEntitySonName, Element row)
    {
        Element son = new Element(dialogEntitySonName);

        // getChildText returns null for a missing child. The custom values go through handleNull
        // because setExportRowAttributesFromDbObject adds those children only when the stored
        // value is not null, whereas the SLA and volume children are always added.
        son.setAttribute(GroupRule.GROUP_RULE_NAME, row.getChildText("RULE_NAME"));
        son.setAttribute(GroupRule.GROUP_RULE_FOR_SLA, row.getChildText(RULE_FOR_SLA));
        son.setAttribute(GroupRule.GROUP_RULE_FOR_VOLUME, row.getChildText(RULE_FOR_VOLUME));
        son.setAttribute(GroupRule.GROUP_RULE_CUSTOM1, handleNull(row.getChildText(RULE_CUSTOM1)));
        son.setAttribute(GroupRule.GROUP_RULE_CUSTOM2, handleNull(row.getChildText(RULE_CUSTOM2)));
        son.setAttribute(GroupRule.GROUP_RULE_CUSTOM3, handleNull(row.getChildText(RULE_CUSTOM3)));

        return son;
    }

    /**
     * Maps null to the empty string and returns any other value unchanged; on import, GroupRule
     * reads an empty custom value back as null.
     */
    private String handleNull(String field)
    {
        String value = "";

        if(field != null)
        {
            value = field;
        }

        return value;
    }

    protected Element initDefinition(String dialogEntityName, Element row)
    {
        Element definition;

        definition = new Element(dialogEntityName);

        definition.setAttribute("name", row.getChildText("NAME"));
        // The row's TECHNOLOGY child holds the group definition's source, as written in
        // setExportRowAttributesFromDbObject.
        definition.setAttribute(Group.ENTITY, row.getChildText("ENTITY"));
        definition.setAttribute(Group.TECHNOLOGY, row.getChildText("TECHNOLOGY"));

        exportProxy(definition, row);

        return definition;
    }


    protected void setExportRowAttributesFromDbObject(Element exportRow, DbDefinitionRule rule) throws PssInternalException
    {
        DbGroupRule groupRule = (DbGroupRule) rule;
        // Each rule row repeats its group definition's id, name, entity and source, so the
        // definition is loaded once per rule.
        DbGroupDefinition groupDef = DbGroupDefinition.loadById(groupRule.getDefinitionId(), true);

        exportRow.addContent(new Element("ID").setText(String.valueOf(groupDef.getId())));
        exportRow.addContent(new Element("NAME").setText(groupDef.getName()));
        exportRow.addContent(new Element("RULE_NAME").setText(groupRule.getRule()));
        exportRow.addContent(new Element(RULE_FOR_SLA).setText(groupRule.getRuleForSla().toString()));
        exportRow.addContent(new Element(RULE_FOR_VOLUME).setText(groupRule.getRuleForVolume().toString()));
        if(groupRule.getRuleCustom1()!=null)
        {
            exportRow.addContent(new Element(RULE_CUSTOM1).setText(groupRule.getRuleCustom1().toString()));
        }
        if(groupRule.getRuleCustom2()!=null)
        {
            exportRow.addContent(new Element(RULE_CUSTOM2).setText(groupRule.getRuleCustom2().toString()));
        }
        if(groupRule.getRuleCustom3()!=null)
        {
            exportRow.addContent(new Element(RULE_CUSTOM3).setText(groupRule.getRuleCustom3().toString()));
        }

        exportRow.addContent(new Element("ENTITY").setText(groupDef.getEntity()));
        exportRow.addContent(new Element("TECHNOLOGY").setText(groupDef.getSource()));

        exportProxy(exportRow, groupDef);
    }

}
