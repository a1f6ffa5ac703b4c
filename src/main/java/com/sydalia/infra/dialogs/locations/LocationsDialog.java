/*
 * Handles the server-side requests for location definitions, each a named set of IP-range rules
 * tied to a proxy node, on top of the generic definition dialog in DialogsMain. The constructor
 * supplies the predefined query names that the base class runs, and the overrides add the
 * location-specific steps. setDefinition turns each rule's text IP bounds into long values before
 * passing the request to the base class. The validation overrides reject duplicate names, a
 * missing node and overlapping or invalid ranges. The remaining overrides check permissions and
 * delete saved definitions and their per-proxy translated ids.
 */
package com.sydalia.infra.dialogs.locations;

import com.sydalia.infra.db.DbDefinition;
import com.sydalia.infra.db.DbDefinitionRule;
import com.sydalia.infra.db.DbLocationDefinition;
import com.sydalia.infra.db.DbLocationDefinitions;
import com.sydalia.infra.db.DbLocationRule;
import com.sydalia.infra.db.DbProxies;
import com.sydalia.infra.db.DbProxy;
import com.sydalia.infra.db.DbProxyTranslatedId;
import com.sydalia.infra.dialogs.DialogsMain;
import com.sydalia.infra.dialogs.utils.DialogsUtils;
import com.sydalia.infra.setup.core.parameter.SetupParameters;
import com.sydalia.shared.communication.ServerClassInterface;
import com.sydalia.shared.exception.InfraException;
import com.sydalia.shared.exception.PssInternalException;
import com.sydalia.shared.util.roles.core.permissions.Permission;
import com.sydalia.shared.util.roles.core.permissions.PermissionsFactory;
import com.sydalia.shared.util.roles.core.permissions.operations.PermissionOperations;
import com.sydalia.shared.util.roles.core.permissions.types.PermissionTypes;
import com.sydalia.shared.util.roles.core.resources.ResourcesFactory;
import com.sydalia.shared.util.roles.core.users.User;
import com.sydalia.web.setup.components.types.TechnologyCodeWeb;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.List;
import java.util.ListIterator;

import org.jdom.Document;
import org.jdom.Element;

/**
 *    Locations Dialog class
 * 
 * Specific functionality details:<br/>
 * 1. Definitions and rules data collections management.<br/>
 * 2. Conversion of input IP ranges to long values.<br/>
 * 3. Permissions validation.<br/>
 */
public class LocationsDialog extends DialogsMain implements ServerClassInterface
{
  /** Definition service ID name */
  public static final String SERVICE_ID = "in-locations";

  /**
   * Fills the query-name fields the base class reads for each operation, so none of these may be
   * left unset.
   */
  public LocationsDialog()
  {
    this.deleteDefPDQ = new String[] {"IS-delete-locations"};
    this.deleteRuleByDefIdPDQ = "IS-delete-locations-rule-by-def-id";
    this.deleteRuleByRuleIdPDQ = "IS-delete-locations-rule-by-rule-id";
    this.getDefListPDQ = "IS-locations-definitions-list";
    this.getRulesListPDQ = "IS-locations-rules-list";
    this.insertDefPDQ = new String[] {"IS-locations-set-def"};
    this.insertRulePDQ = "IS-locations-set-rule";
    this.updateDefPDQ = new String[] {"IS-locations-def-update"};
    this.updateRulePDQ = "IS-locations-rule-update";
    // Names the XML file from which the queries listed above are loaded.
    this.predefinedFileName = "in_loc_predefined_queries.xml";
    this.loggerName = "com.sydalia.dialogs";
  }

  /*
   * (non-Javadoc)
   * 
   * @see
   * com.sydalia.infra.dialogs.DialogsMain#setDefinition(org.jdom.Element)
   */
  @SuppressWarnings("unchecked")

  @Override
  public Document setDefinition(Element queries) throws PssInternalException
  {
    try
    { 
      // A missing rules, old or new element makes these chains throw NullPointerException, which
      // the catch below reports as an invalid request.
      ListIterator<Element> oldParamIterator = queries.getChild("rules").getChild("old").getChildren().listIterator();
      ListIterator<Element> newParamIterator = queries.getChild("rules").getChild("new").getChildren().listIterator();

      // Both old and new rule sets are converted, so each rule's parameters carry long bounds
      // whichever set it belongs to.
      while (oldParamIterator.hasNext())
      {
        addLongIpToParam(oldParamIterator.next());
      }
      
      while (newParamIterator.hasNext())
      {
        addLongIpToParam(newParamIterator.next());
      }
    }
    catch (NullPointerException npe)
    {
      // The original exception is not passed on; the caller only learns that the XML could not be
      // read.
      throw new InfraException(null, "An error occurred while reading the XML request. Check the XML validation.");
    }

    // Runs only after all rules are converted, so the base class sees value3 and value4 beside
    // value1 and value2.
    return super.setDefinition(queries);
  }
  
  /*
   * (non-Javadoc)
   * 
   * @see
   * com.sydalia.infra.dialogs.DialogsMain#validateDefinition(org.jdom.Element
   * )
   */
  @Override
  protected void validateDefinition(Element definition) throws PssInternalException
  {
    // Get definition name
    String definitionName = getDefinitionName(definition);

    // A definition without a name skips the duplicate check.
    if (definitionName != null)
    {
      // Get current definition id
      String definitionId = getDefinitionId(definition);

      // Check if definition name is already used
      DbLocationDefinition dbDefinition = DbLocationDefinition.loadByName(definitionName, false);

      // Validate that it is not used or that it is used by the current one
      // (update)
      if ((dbDefinition != null) && (dbDefinition.getId() != Integer.valueOf(definitionId)))
      {
        PssInternalException e = new InfraException(null, "Duplicate name");
        // Number 11132 plus the entity and name parameters describe the duplicate to the caller.
        e.setErrorNumber(11132);
        e.setParameter("entity_name", "Location");
        e.setParameter("name", definitionName);

        throw e;
      }
    }
  }

  @Override
  protected void validateDefinitionRule(Element definition, Element rules) throws PssInternalException
  {
    // Get definition proxy alias (node name)
    String definitionProxy = getDefinitionProxyAlias(definition);
    String definitionId = getDefinitionId(definition);
    // Stays -1 when no proxy matches the alias, and validateIpRange then receives -1.
    int proxyId = -1;

    // Definitions without proxy are not allowed
    if ((definitionProxy == null) || ("".equals(definitionProxy)))
    {
      InfraException e = new InfraException(null, "Node is required");
      e.setErrorNumber(11145);

      throw e;
    }
    else
    {
      // Only the alias is needed here; the proxy's id lets the range check be scoped to that node.
      DbProxy proxy = DbProxy.loadByAlias(definitionProxy, false);

      if (proxy != null)
      {
        proxyId = proxy.getId();
      }

      // Get SetupParameters from list of definition rules data
      List<SetupParameters> definitionRulesParameters = getDefinitionRulesParameters(rules);

      // Check all definition rules
      if (definitionRulesParameters.size() > 0)
      {
        for (SetupParameters ruleParameters : definitionRulesParameters)
        {
          // Get ranges in long and IP format as well
          Long rangeStart = ruleParameters.getParameterValueAsLong("value3", true);
          Long rangeEnd = ruleParameters.getParameterValueAsLong("value4", true);
          String ipRangeStart = ruleParameters.getParameterValue("value1", true);
          String ipRangeEnd = ruleParameters.getParameterValue("value2", true);

          try
          {
            // Validates each rule in turn, so the first bad range stops the loop and later rules
            // are not checked.
            DbLocationDefinitions.validateIpRange(Integer.valueOf(definitionId), proxyId, rangeStart, rangeEnd, ipRangeStart, ipRangeEnd);
          }
          catch (PssInternalException e)
          {
            // Rewraps the failure as an InfraException but keeps the original cause and message.
            throw new InfraException(e, e.getMessage());
          }
        }
      }
    }
  }

  /**
   * Add long formatted IP addresses to the Locations XML request collection.
   * 
   * @param parametersElm
   *          list of input parameters. Each "value1"/"value2" IP parameter gets a matching
   *          "value3"/"value4" parameter holding the IP converted to a long value.
   *    
   * @throws PssInternalException
   */
  @SuppressWarnings("unchecked")
  private void addLongIpToParam(Element parametersElm) throws PssInternalException
  {
    // getChildren is the element's live JDOM child list, so anything added to it during the loop
    // would be visited too.
    List<Element> parametersList = parametersElm.getChildren();
    // New elements are gathered here and added only after the loop, so the loop never meets value3
    // or value4, which it would reject.
    List<Element> additionalParameters = new ArrayList<Element>();

    // Go over all parameters in the list
    try
    {
      for( int i=0 ; i<parametersList.size() ; i++ )
      {
        Element paramElm = null;
        Element tmpElm = parametersList.get(i);

        // set right name
        if (tmpElm.getAttributeValue("name").compareTo("value1") == 0)
        {
          paramElm = new Element("parameter").setAttribute("name", "value3");
        }
        else if (tmpElm.getAttributeValue("name").compareTo("value2") == 0)
        {
          paramElm = new Element("parameter").setAttribute("name", "value4");
        }
        else
        {
          // Any child other than value1 or value2 fails the whole request, and its name is shown
          // in the message.
          throw new InfraException(null, "Invalid XML element: " + tmpElm.getAttributeValue("name"));
        }

        // Convert the IP address to its long value
        long longIp = DialogsUtils.convertIpToLong(tmpElm.getAttributeValue("value"));
        paramElm.setAttribute("value", String.valueOf(longIp));
        
        // insert the element in additional parameters
        additionalParameters.add(paramElm);
      }

      // add the valid elements in the input parameters
      parametersElm.addContent(additionalParameters);
      
    }
    catch (ParseException pe)
    {
      // A malformed address in any parameter fails the whole rule, and no new parameters are
      // added.
      throw new InfraException(null, "An error occurred on the IP conversion.");
    }
  }

  /*
   * (non-Javadoc)
   * 
   * @see com.sydalia.infra.dialogs.DialogsMain#deleteOldDefinition(java.lang.
   * String)
   */
  @Override
  protected void deleteOldDefinition(String oldDefinitionId) throws PssInternalException
  {
    // Loads the saved definition by id, then removes it through its own delete.
    DbLocationDefinition location = new DbLocationDefinition(Integer.valueOf(oldDefinitionId), true);
    location.deleteDefinition();
  }

  @Override
  protected DbDefinition getSavedDefinition(int defId) throws PssInternalException
  {
    return DbLocationDefinition.loadById(defId, true);
  }

  /*
   * (non-Javadoc)
   * 
   * @see
   * com.sydalia.infra.dialogs.DialogsMain#verifyPermissions(org.jdom.Element
   * )
   */
  @Override
  protected void verifyPermissions(Element xml) throws PssInternalException
  {
    // Grants access with administrate-execute on either the IN technology or the web technology;
    // each resource is checked in turn.
    Permission permission = PermissionsFactory.produce(PermissionTypes.ADMINISTRATE.toString(), PermissionOperations.EXECUTE.toString());

    // The acting user's id comes from the request's login-user-id element.
    String userId = xml.getChildText("login-user-id");
    User user = User.loadById(userId);

    boolean permitted = user.checkPermission(ResourcesFactory.produce("TECHNOLOGY", "IN"), true, permission);

    if (!permitted)
    {
      // Tried only when the IN technology check fails, so one grant is enough.
      permitted = user.checkPermission(ResourcesFactory.produce("TECHNOLOGY", new TechnologyCodeWeb().getCode()), true, permission);
    }

    if (!permitted)
    {
      // Number 17859 is the error code for a user holding neither permission.
      throw new PssInternalException(17859, "No permissions");
    }
  }

  @Override
  protected String getInformerMode() throws PssInternalException
  {
    // Mode string for location updates that the base class uses when it informs other components.
    return "LOCATIONS_UPDATE";
  }

  @Override
  protected void deleteTranslations(int defId) throws PssInternalException
  {

    // Loaded once so its rules can be listed inside the proxy loop below.
    DbLocationDefinition dbLocationDefinition = DbLocationDefinition.loadById(defId,true);
    
    // Every known proxy may hold a translated id, so each is checked; a missing one is simply
    // skipped.
    for(DbProxy dbProxy : DbProxies.loadAll(false))
    {
      // Translated ids are keyed by proxy, entity id and class simple name, so definitions and
      // rules sharing a numeric id stay apart.
      DbProxyTranslatedId dbProxyTranslatedId = DbProxyTranslatedId.load(dbProxy, defId, DbLocationDefinition.class.getSimpleName(), false);
      if(dbProxyTranslatedId != null) 
      {
        dbProxyTranslatedId.delete();
      }
      
      // The rules are fetched again for each proxy, and each rule's translated id is removed as
      // well.
      for(DbDefinitionRule dbDefinitionRule : dbLocationDefinition.getRules(true))
      {
        dbProxyTranslatedId = DbProxyTranslatedId.load(dbProxy, dbDefinitionRule.getId(), DbLocationRule.class.getSimpleName(), false);
        if(dbProxyTranslatedId != null) 
        {
          dbProxyTranslatedId.delete();
        }
      }
    }
    
  }
  
  @Override
  protected void deleteRuleTranslation(int ruleId) throws PssInternalException
  {
    // Same lookup as for a whole definition, limited to one rule id on every proxy.
    for(DbProxy dbProxy : DbProxies.loadAll(false))
    {
      DbProxyTranslatedId dbProxyTranslatedId = DbProxyTranslatedId.load(dbProxy, ruleId, DbLocationRule.class.getSimpleName(), false);
      if(dbProxyTranslatedId != null) 
      {
        dbProxyTranslatedId.delete();
      }
    }
  }
}
