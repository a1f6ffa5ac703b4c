/*
 * Holds one SLA rule name and writes it as a rule row under an already stored SLA definition,
 * taking its rule type from isRegExp on the name and logging the addition.
 */
package com.sydalia.infra.cli.drivers.settingsadmin.sla;

import com.sydalia.infra.cli.CliLogger;
import com.sydalia.infra.cli.drivers.settingsadmin.DialogEntityRule;
import com.sydalia.infra.db.DbSlaDefinition;
import com.sydalia.infra.db.DbSlaRule;
import com.sydalia.shared.exception.PssInternalException;

public class SlaRule extends DialogEntityRule
{
  private String m_name;

  public String getName()
  {
    return m_name;
  }

  public void setName(String name)
  {
    m_name = name;
  }

  public void insertToInfraDb(DbSlaDefinition dbSlaDefinition)
      throws PssInternalException
  {
    DbSlaRule dbSlaRule = new DbSlaRule();
    // The definition must already be stored so that its id is set; Sla.insertToInfraDb calls this
    // only after add or update.
    dbSlaRule.setDefinitionId(dbSlaDefinition.getId());
    dbSlaRule.setRule(getName());
    dbSlaRule.setRuleType(isRegExp(getName()));
    dbSlaRule.add();
    
    String message = "Rule name '" + getName() + "' was added to SLA '"
        + dbSlaDefinition.getName() + "'";
    CliLogger.getLogger().fine("1002200", message, new Object[]{message});
  }
}
