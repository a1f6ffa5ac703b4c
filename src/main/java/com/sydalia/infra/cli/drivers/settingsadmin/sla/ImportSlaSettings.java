/*
 * Turns XML SLA setting definitions into Sla entities and stores them. Each definition element is
 * checked for an allowed sla-type (S or R) and an allowed activity-type (T, R, C or empty). Its
 * red and yellow thresholds must be numeric and non-negative, with red not below yellow. An Sla is
 * then filled from the element's attributes, with one SlaRule per child element, named by that
 * child's name attribute. On insert, each Sla is checked for rule clashes and then written to the
 * database; its technology configuration is found by the technology code together with the SLA
 * type.
 */
package com.sydalia.infra.cli.drivers.settingsadmin.sla;

import com.sydalia.infra.cli.drivers.settingsadmin.DialogEntity;
import com.sydalia.infra.cli.drivers.settingsadmin.EntitiesConfiguration;
import com.sydalia.infra.cli.drivers.settingsadmin.ImportInitBasedSettings;
import com.sydalia.shared.exception.InfraException;
import com.sydalia.shared.exception.PssInternalException;
import com.sydalia.shared.util.xml.XmlUtility;

import java.util.List;

import org.jdom.Element;

public class ImportSlaSettings extends ImportInitBasedSettings
{
  @Override
  protected DialogEntity<?> extractDefinition(Element definition)
      throws PssInternalException
  {
    // setDefinition parses red and yellow with Integer.parseInt, so a non-numeric threshold throws
    // NumberFormatException here rather than the InfraException that validateSLA builds.
    Sla sla = new Sla();
    sla.setDefinition(definition);
    extractDialogEntityRules(definition, sla);

    return sla;
  }

  @Override
  protected void insertDialogEntities(List<DialogEntity<?>> dialogEntities)
      throws PssInternalException
  {
    for (DialogEntity<?> dialogEntity : dialogEntities)
    {
      Sla sla = (Sla)dialogEntity;
      // validate runs right before each insert, so a duplicate-rule clash stops the loop before
      // that Sla is written, while Slas earlier in the list are already stored.
      sla.validate();
      sla.insertToInfraDb();
    }
  }

  @Override
  protected void extractDialogEntityRules(Element definition,
      DialogEntity<?> dialogEntity)
  {
    // Every child element becomes one rule, whatever its tag, and a child without a name attribute
    // gives a rule with a null name. Rules accumulate on the entity, so running this twice on one
    // Sla adds each name twice.
    for (Element identifier : XmlUtility.getChildren(definition))
    {
      String name = identifier.getAttributeValue("name");
      SlaRule slaRule = new SlaRule();
      slaRule.setName(name);
      Sla sla = (Sla)dialogEntity;
      sla.getDialogEntityRules().add(slaRule);
    }
  }

  @Override
  protected String getInformerMode()
  {
    return "SLA_UPDATE";
  }

  @Override
  protected void validateDefinition(Element definition)
      throws PssInternalException
  {
    // The base checks run first, so their errors are reported before the SLA-specific ones below.
    super.validateDefinition(definition);
    String definitionName = definition.getAttributeValue("name");

    String slaType = definition.getAttributeValue("sla-type");
    if (!slaType.equals("S") && !slaType.equals("R"))
      throw new InfraException(null,
          "The setting " + definitionName
          + " must include a valid SLA type.");

    String activityType = definition.getAttributeValue("activity-type");
    // An empty activity-type passes and is later stored as the RFC indication by
    // Sla.setDefinition.
    if (!activityType.equals("T") && !activityType.equals("R")
        && !activityType.equals("C") && !activityType.equals(""))
      throw new InfraException(null,
          "The setting " + definitionName
          + " must include a valid activity type.");

    // Validate that the thresholds are legal
    String red = definition.getAttributeValue("red");
    String yellow = definition.getAttributeValue("yellow");
    validateSLA(red, yellow, definitionName);
  }

  private void validateSLA(String red, String yellow, String definitionName)
      throws PssInternalException
  {
    try
    {
      // Example: red 10 with yellow 5 passes, red 5 with yellow 10 fails the ordering check, and
      // red 5 with yellow 5 passes because only a strictly lower red is rejected. A missing or
      // non-numeric value such as "abc" lands in the catch.
      int redThreshold = Integer.parseInt(red);
      int yellowThreshold = Integer.parseInt(yellow);
      if (redThreshold < 0 || yellowThreshold < 0)
        throw new InfraException(null,
            "The threshold values"
                + " for setting " + definitionName
                + " must be 0 or higher.");
      if (redThreshold < yellowThreshold)
        throw new InfraException(null,
            "The thresholds for setting "
                + definitionName
                + " "
                + " are invalid. The red field's value must be higher than the yellow's field value.");
    }
    catch (NumberFormatException e)
    {
      // Both parse failures map to this one message, so it does not say which threshold was bad.
      throw new InfraException(null,
          "The threshold values" + " for setting "
              + definitionName + " must be numeric.");

    }
  }

  @Override
  protected Element getTechnologyElement(Element definition)
      throws PssInternalException
  {
    String technologyCode = definition.getAttributeValue("technology");
    String slaType = definition.getAttributeValue("sla-type");
    // The lookup is keyed by technology code and SLA type together, and a missing pair is turned
    // into an InfraException instead of a null return.
    Element technology = EntitiesConfiguration.getInstance().getSlaConfigurationByTechnologyAndType(
        technologyCode, slaType);
    if (technology == null)
      throw new InfraException(null,
          "Can not locate the configuration for technology:"
              + technologyCode + " and SLA Type:"
              + slaType);
    return technology;
  }
}
