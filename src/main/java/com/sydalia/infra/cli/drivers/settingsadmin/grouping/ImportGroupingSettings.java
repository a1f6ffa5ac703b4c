/*
 * Grouping import driver that builds a Group for each definition element and attaches one
 * GroupRule per child element, then validates and inserts the groups one by one. Informers are
 * sent in GROUPING_UPDATE mode, and getTechnologyElement resolves a definition's technology code
 * to its grouping configuration.
 */
package com.sydalia.infra.cli.drivers.settingsadmin.grouping;

import com.sydalia.infra.cli.drivers.settingsadmin.DialogEntity;
import com.sydalia.infra.cli.drivers.settingsadmin.EntitiesConfiguration;
import com.sydalia.infra.cli.drivers.settingsadmin.ImportInitBasedSettings;
import com.sydalia.shared.exception.InfraException;
import com.sydalia.shared.exception.PssInternalException;
import com.sydalia.shared.util.xml.XMLUtility;

import java.util.List;

import org.jdom.Element;

public class ImportGroupingSettings extends ImportInitBasedSettings
{
    protected DialogEntity<?> extractDefinition(Element definition) throws PssInternalException
    {
        Group group = new Group();

        // setDefinition resolves the proxy alias to an id by a database lookup before any rules
        // are attached.
        group.setDefinition(definition);

        extractDialogEntityRules(definition, group);

        return group;
    }

    protected void insertDialogEntities(List<DialogEntity<?>> dialogEntities) throws PssInternalException
    {
        // Validation and insertion alternate per group, so groups earlier in the list are already
        // stored when a later group fails validate.
        for (DialogEntity<?> dilaogEntity : dialogEntities)
        {
            Group group = (Group) dilaogEntity;

            group.validate();
            group.insertToInfraDb();
        }
    }

    protected void extractDialogEntityRules(Element definition, DialogEntity<?> dialogEntity)
    {
        // Every child element becomes a rule whatever its tag. Absent attributes stay null, and
        // GroupRule applies its defaults when the row is written.
        for (Element rule : XMLUtility.getChildren(definition))
        {
            String name = rule.getAttributeValue(GroupRule.GROUP_RULE_NAME);
            String forSla = rule.getAttributeValue(GroupRule.GROUP_RULE_FOR_SLA);
            String forVolume = rule.getAttributeValue(GroupRule.GROUP_RULE_FOR_VOLUME);
            String custom1 = rule.getAttributeValue(GroupRule.GROUP_RULE_CUSTOM1);
            String custom2 = rule.getAttributeValue(GroupRule.GROUP_RULE_CUSTOM2);
            String custom3 = rule.getAttributeValue(GroupRule.GROUP_RULE_CUSTOM3);

            GroupRule groupRule = new GroupRule();

            groupRule.setName(name);
            groupRule.setForSla(forSla);
            groupRule.setForVolume(forVolume);
            groupRule.setCustom1(custom1);
            groupRule.setCustom2(custom2);
            groupRule.setCustom3(custom3);

            Group group = (Group) dialogEntity;

            group.getDialogEntityRules().add(groupRule);
        }
    }

    protected String getInformerMode()
    {
        return "GROUPING_UPDATE";
    }

    protected Element getTechnologyElement(Element definition) throws PssInternalException
    {
        String technologyCode = definition.getAttributeValue(Group.TECHNOLOGY);

        Element technology = EntitiesConfiguration.getInstance().getGroupingConfigurationByTechnology(technologyCode);

        // An unknown or missing technology code is reported as an InfraException naming the code.
        if (technology == null)
        {
            throw new InfraException(null, "Can not locate the configuration for technology:" + technologyCode);
        }

        return technology;
    }
}
