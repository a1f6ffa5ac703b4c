/*
 * Holds one group definition read from the import file, with its rule list, and writes it to the
 * database. setDefinition takes name, entity, technology and proxy from the definition element.
 * validate rejects any rule name already used by a differently named group with the same
 * technology and entity within the proxy scope. insertToInfraDb creates the group or updates its
 * proxy, adds the rules it does not yet have and refreshes translations. ImportGroupingSettings
 * calls validate just before insertToInfraDb for each group.
 */
package com.sydalia.infra.cli.drivers.settingsadmin.grouping;

import com.sydalia.infra.cli.CliLogger;
import com.sydalia.infra.cli.drivers.settingsadmin.DialogEntity;
import com.sydalia.infra.cli.drivers.settingsadmin.ImportSettings;
import com.sydalia.infra.db.DbDefinition;
import com.sydalia.infra.db.DbGroupDefinition;
import com.sydalia.infra.db.DbGroupRule;
import com.sydalia.infra.db.DbGroupRules;
import com.sydalia.infra.db.DbProxy;
import com.sydalia.shared.exception.InfraException;
import com.sydalia.shared.exception.PssInternalException;

import org.jdom.Element;

public class Group extends DialogEntity<GroupRule>
{
    public static final String ENTITY = "entity";
    public static final String TECHNOLOGY = "technology";

    private String m_entity;
    private String m_technology;

    public String getEntity()
    {
        return m_entity;
    }

    public String getTechnology()
    {
        return m_technology;
    }

    public void insertToInfraDb() throws PssInternalException
    {
        DbGroupDefinition dbGroup = DbGroupDefinition.loadByName(getName(), false);

        // A new group gets its name, proxy, technology (stored as source) and entity. An existing
        // group found by name only has its proxy id changed in the else branch.
        if (dbGroup == null)
        {
            dbGroup = new DbGroupDefinition();

            dbGroup.setName(getName());
            dbGroup.setProxyId(getProxy());
            dbGroup.setSource(getTechnology());
            dbGroup.setEntity(getEntity());

            dbGroup.add();

            String message = "Grouping '" + dbGroup.getName() + " was added";

            CliLogger.getLogger().fine("1002200", message, new Object[]{message});
        } else
        {
            dbGroup.setProxyId(getProxy());

            dbGroup.update();
        }

        // Rules are added to both new and existing groups, skipping rules the group already has
        // and has not deleted. GroupRule.insertToInfraDb always adds a new row.
        DbGroupRules existingRules = DbGroupRules.loadByDefinitionId(dbGroup.getId());

        for (GroupRule groupRule : getDialogEntityRules())
        {
            if (!hasRule(existingRules, groupRule.getName()))
            {
                groupRule.insertToInfraDb(dbGroup);
            }
        }

        updateTranslations(dbGroup.getId());
    }

    public void validate() throws PssInternalException
    {
        DbGroupRules dbGroupRules;

        // For PROXY_ALL_ID every stored rule is compared; otherwise only the rules of this group's
        // proxy are compared.
        if(getProxy()==DbProxy.PROXY_ALL_ID)
        {
            dbGroupRules = DbGroupRules.loadAll();
        }
        else
        {
            dbGroupRules  = DbGroupRules.loadByProxy(DbProxy.loadById(getProxy(),true));
        }

        if (dbGroupRules.size() == 0)
        {
            return;
        }

        for (GroupRule myRule : getDialogEntityRules())
        {
            for (DbGroupRule existingRule : dbGroupRules)
            {
                if (!myRule.getName().equals(existingRule.getRule()))
                {
                    continue;
                }

                DbGroupDefinition existingGroup = DbGroupDefinition.loadById(existingRule.getDefinitionId(), true);

                // Example: importing group B with rule r, technology T and entity E fails if
                // stored group A with source T and entity E already has rule r. The same rule
                // under a group with another source or entity, or already under B, is accepted.
                if (existingGroup.getSource().equals(getTechnology()) && existingGroup.getEntity().equals(getEntity()))
                {
                    // the rule may already belong to this same group
                    if (existingGroup.getName().equals(getName()))
                    {
                        continue;
                    }

                    InfraException exception = new InfraException(11422, "Duplicate rule");

                    exception.setParameter("new-definition-name", getName());
                    exception.setParameter("rule-name", myRule.getName());
                    exception.setParameter("exists-definition-name", existingGroup.getName());

                    throw exception;
                }
            }
        }
    }

    private boolean hasRule(DbGroupRules rules, String ruleName) throws PssInternalException
    {
        for (DbGroupRule rule : rules)
        {
            // Deleted rows do not count, so a rule name whose stored row is deleted is inserted
            // again as a new row.
            if (!rule.getDeleted() && ruleName.equals(rule.getRule()))
            {
                return true;
            }
        }
        return false;
    }

    private void updateTranslations(int definitionId) throws PssInternalException
    {
        // The definition is reloaded by id from the database before its translations are updated.
        DbDefinition definition = DbGroupDefinition.loadById(definitionId, true);
        definition.updateTranslations();
    }

    public void setDefinition(Element definition) throws PssInternalException
    {
        setName(definition.getAttributeValue("name"));
        m_entity = definition.getAttributeValue(ENTITY);
        m_technology = definition.getAttributeValue(TECHNOLOGY);
        // Needs proxy_alias on the element; validateDefinition has already set it to "*" if it was
        // missing.
        setProxy(ImportSettings.getDefinitionProxyId(definition));
    }
}
