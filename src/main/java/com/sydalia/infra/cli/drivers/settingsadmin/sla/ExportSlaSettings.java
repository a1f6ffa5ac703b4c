package com.sydalia.infra.cli.drivers.settingsadmin.sla;

import com.sydalia.infra.cli.drivers.settingsadmin.ExportSettings;
import com.sydalia.infra.db.DbDefinitionRule;
import com.sydalia.infra.db.DbSlaDefinition;
import com.sydalia.infra.db.DbSlaRule;
import com.sydalia.shared.exception.PssInternalException;

import org.jdom.Element;

/**
 * Exports SLA definitions and their rules into the layout that ImportSlaSettings reads: one sla
 * element per definition with its thresholds as attributes, one identifier per rule.
 */
public class ExportSlaSettings extends ExportSettings
{
  private static final String SLA_TYPE = "SLA_TYPE";
  private static final String RED = "RED";
  private static final String YELLOW = "YELLOW";
  private static final String ACTIVITY_TYPE = "ACTIVITY_TYPE";

  public ExportSlaSettings()
  {
    super("sla", "sla", "identifier");
  }

  @Override
  protected String getDefinitionsPredefinedQueryFileName()
  {
    return "in_cli2_predefined_queries.xml";
  }

  @Override
  protected String getDefinitionsPredefinedQueryName()
  {
    return "get-sla-settings";
  }

  @Override
  protected String getDefinitionsDatabasePool()
  {
    return "main";
  }

  @Override
  protected Element initSon(String sonName, Element row)
  {
    Element son = new Element(sonName);
    son.setAttribute("name", row.getChildText(RULE_NAME));
    return son;
  }

  @Override
  protected Element initDefinition(String definitionName, Element row)
  {
    Element definition = new Element(definitionName);

    definition.setAttribute("name", row.getChildText(NAME));
    definition.setAttribute(Sla.ENTITY, row.getChildText(ENTITY));
    definition.setAttribute(Sla.TECHNOLOGY, row.getChildText(TECHNOLOGY));
    definition.setAttribute(Sla.SLA_TYPE, row.getChildText(SLA_TYPE));
    definition.setAttribute(Sla.RED, row.getChildText(RED));
    definition.setAttribute(Sla.YELLOW, row.getChildText(YELLOW));
    // An SLA without an activity type is written as "", which the import accepts.
    definition.setAttribute(Sla.ACTIVITY_TYPE, handleNull(row.getChildText(ACTIVITY_TYPE)));

    exportProxy(definition, row);

    return definition;
  }

  private String handleNull(String field)
  {
    if (field == null)
    {
      return "";
    }
    return field;
  }

  /**
   * Writes a row with the column names of the predefined query, so rules given as objects are
   * exported like rows read from the database. The rule must be a DbSlaRule.
   */
  @Override
  protected void setExportRowAttributesFromDbObject(Element exportRow, DbDefinitionRule rule)
      throws PssInternalException
  {
    DbSlaRule slaRule = (DbSlaRule)rule;
    DbSlaDefinition slaDef = DbSlaDefinition.loadById(slaRule.getDefinitionId(), true);

    exportRow.addContent(new Element(ID).setText(String.valueOf(slaDef.getId())));
    exportRow.addContent(new Element(NAME).setText(slaDef.getName()));
    exportRow.addContent(new Element(RULE_NAME).setText(slaRule.getRule()));
    exportRow.addContent(new Element(ENTITY).setText(slaDef.getEntityId()));
    exportRow.addContent(new Element(TECHNOLOGY).setText(slaDef.getTechnologyCode()));
    exportRow.addContent(new Element(SLA_TYPE).setText(slaDef.getType()));
    exportRow.addContent(new Element(RED).setText(String.valueOf(slaDef.getRed())));
    exportRow.addContent(new Element(YELLOW).setText(String.valueOf(slaDef.getYellow())));
    if (slaDef.getRfcInd() != null)
    {
      exportRow.addContent(new Element(ACTIVITY_TYPE).setText(slaDef.getRfcInd()));
    }

    exportProxy(exportRow, slaDef);
  }
}
