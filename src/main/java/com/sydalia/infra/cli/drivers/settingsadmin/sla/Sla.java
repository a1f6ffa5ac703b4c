/*
 * Holds one SLA definition read from an XML element, together with its rules, and persists it.
 * setDefinition copies the element's attributes into fields, parsing the thresholds to integers
 * and leaving the application empty. validate rejects any rule name that a differently named
 * definition with the same technology and entity already uses within the proxy's rule set.
 * insertToInfraDb creates the definition, or updates an existing one's proxy, then adds rules it
 * lacks and refreshes its translations.
 */
package com.sydalia.infra.cli.drivers.settingsadmin.sla;

import com.sydalia.infra.cli.CliLogger;
import com.sydalia.infra.cli.drivers.settingsadmin.DialogEntity;
import com.sydalia.infra.cli.drivers.settingsadmin.ImportSettings;
import com.sydalia.infra.db.DbDefinition;
import com.sydalia.infra.db.DbProxy;
import com.sydalia.infra.db.DbSlaDefinition;
import com.sydalia.infra.db.DbSlaRule;
import com.sydalia.infra.db.DbSlaRules;
import com.sydalia.shared.exception.InfraException;
import com.sydalia.shared.exception.PssInternalException;

import org.jdom.Element;

public class Sla extends DialogEntity<SlaRule>
{
  /**
   * These are the attribute names read by setDefinition; ACTIVITY_TYPE feeds the RFC indication
   * field, and NOT_RESPONDING is not read in this class.
   */
  public static final String ENTITY = "entity";
  public static final String TECHNOLOGY = "technology";
  public static final String SLA_TYPE = "sla-type";
  public static final String RED = "red";
  public static final String YELLOW = "yellow";
  public static final String NOT_RESPONDING = "not-responding";
  public static final String ACTIVITY_TYPE = "activity-type";

  private String m_entity;
  private String m_technology;
  private String m_slaType;
  private Integer m_yellow;
  private Integer m_red;
  /**
   * Filled from the activity-type attribute, which may be empty.
   */
  private String m_rfcIndication;
  /**
   * setDefinition always sets this to an empty string.
   */
  private String m_application;

  public String getEntity()
  {
    return m_entity;
  }

  public String getApplication()
  {
    return m_application;
  }

  public String getTechnology()
  {
    return m_technology;
  }

  public String getSlaType()
  {
    return m_slaType;
  }

  public String getRfcIndication()
  {
    return m_rfcIndication;
  }

  public Integer getYellow()
  {
    return m_yellow;
  }

  public Integer getRed()
  {
    return m_red;
  }

  public void insertToInfraDb() throws PssInternalException
  {
    // When a definition with this name already exists, only its proxy is updated. The thresholds,
    // entity, technology and type from the file are not applied to it, but the file's rules are
    // still added when the definition does not already have them (deleted ones are added again).
    DbSlaDefinition dbSla = DbSlaDefinition.loadByName(getName(), false);

    if (dbSla == null)
    {
      // Only a new definition takes the file's attributes; its not-responding value comes from
      // setDefaultNotResponding before add, since setDefinition never reads that attribute.
      dbSla = new DbSlaDefinition();
      dbSla.setName(getName());
      dbSla.setProxyId(getProxy());
      dbSla.setTeCode(getTechnology());
      dbSla.setEntityId(getEntity());
      dbSla.setRed(getRed());
      dbSla.setYellow(getYellow());
      dbSla.setRfcInd(getRfcIndication());
      dbSla.setType(getSlaType());
      dbSla.setAnCode(getApplication());

      DbSlaDefinition.setDefaultNotResponding(dbSla);

      dbSla.add();

      String message = "SLA '" + dbSla.getName() + " was added";
      CliLogger.getLogger().fine("1002200", message, new Object[]{message});
    }
    else
    {
      dbSla.setProxyId(getProxy());
      dbSla.update();
    }

    // Existing rules are loaded once, before any insert, so two rules of the same name in the file
    // are both inserted when the definition lacks that name.
    DbSlaRules existingRules = DbSlaRules.loadByDefinitionId(dbSla.getId());
    for (SlaRule dialogEntityRule : getDialogEntityRules())
    {
      SlaRule slaRule = dialogEntityRule;
      if (!ruleExists(existingRules, slaRule.getName()))
        slaRule.insertToInfraDb(dbSla);
    }

    // This runs after the rules are added and reloads the definition by id, so both new and
    // updated definitions get their translations refreshed.
    updateTranslations(dbSla.getId());
  }

  public void validate() throws PssInternalException
  {
    DbSlaRules dbSlaRules = null;
    // The proxy decides which rules are compared: every rule for the all-proxy id, otherwise only
    // the rules of this definition's proxy.
    if (getProxy() == DbProxy.PROXY_ALL_ID)
      dbSlaRules = DbSlaRules.loadAll();
    else
      dbSlaRules = DbSlaRules.loadByProxy(DbProxy.loadById(getProxy(), true));

    if (dbSlaRules.getList().size() == 0)
      return;

    for (SlaRule myRule : getDialogEntityRules())
      for (DbSlaRule exsitingRule : dbSlaRules.getList())
      {
        if (!myRule.getName().equals(exsitingRule.getRule()))
          continue;
        DbSlaDefinition existingDefinition = DbSlaDefinition.loadById(
            exsitingRule.getDefinitionId(), true);
        // A same-named rule clashes only when its definition shares this technology and entity but
        // has another name, so this definition's own rules, as on a re-import, are skipped.
        // Example: rule X exists under definition A with the same technology and entity, and
        // importing B with rule X throws 11422.
        if (!existingDefinition.getTechnologyCode().equals(getTechnology())
            || !existingDefinition.getEntityId().equals(getEntity()))
          continue;
        if (existingDefinition.getName().equals(getName()))
          continue;
        // The parameters name the new definition, the rule and the existing definition, and the
        // first clash found ends validation.
        InfraException exception = new InfraException(
            11422,
            "Duplicate rule");
        exception.setParameter("new-definition-name", getName());
        exception.setParameter("rule-name", myRule.getName());
        exception.setParameter("exists-definition-name",
            existingDefinition.getName());
        throw exception;

      }

  }

  private boolean ruleExists(DbSlaRules rules, String ruleName)
      throws PssInternalException
  {
    for (DbSlaRule rule : rules.getList())
      if (!rule.getDeleted() && ruleName.equals(rule.getRule()))
        return true;
    return false;
  }

  private void updateTranslations(int definitionId)
      throws PssInternalException
  {
    DbDefinition definition = DbSlaDefinition.loadById(definitionId, true);
    definition.updateTranslations();
  }

  public void setDefinition(Element definition) throws PssInternalException
  {
    setName(definition.getAttributeValue("name"));
    m_entity = definition.getAttributeValue(ENTITY);
    m_technology = definition.getAttributeValue(TECHNOLOGY);
    setProxy(ImportSettings.getDefinitionProxyId(definition));
    m_slaType = definition.getAttributeValue(SLA_TYPE);
    // Integer.parseInt throws NumberFormatException when a threshold is missing or non-numeric.
    m_red = Integer.parseInt(definition.getAttributeValue(RED));
    m_yellow = Integer.parseInt(definition.getAttributeValue(YELLOW));
    m_rfcIndication = definition.getAttributeValue(ACTIVITY_TYPE);
    m_application = "";
  }
}
