/*
 * Holds the registry settings of one action item, keyed by a numeric resource id: block-start and
 * ignore-for-agent-start flags, an optional warning resource, two dependency lists, verify and run
 * script settings, and an ordered set of required fields. An entry is built either from product
 * defaults alone or from an XML registry element whose children override those defaults.
 * toXmlRegistry turns it back into XML, and setToRegistry stores that XML under the product's
 * path. getRequiredFieldsValues first looks for every required field in the given setup
 * parameters; outside batch mode it then asks the user through a dialog and checks again, this
 * time strictly.
 */
package com.sydalia.infra.actionitem.core.registry;

import com.sydalia.infra.actionitem.core.ActionItem;
import com.sydalia.infra.actionitem.core.field.ActionItemRequiredField;
import com.sydalia.infra.actionitem.core.field.ActionItemRequiredFieldConnections;
import com.sydalia.infra.parameters.Parameters;
import com.sydalia.infra.setup.core.parameter.SetupParameters;
import com.sydalia.infra.setup.core.types.ProductCode;
import com.sydalia.shared.exception.InfraException;
import com.sydalia.shared.exception.PssInternalException;
import com.sydalia.shared.registry.QuickRegistry;
import com.sydalia.shared.registry.RegistryElement;
import com.sydalia.shared.util.collection.EnhancedSet;
import com.sydalia.shared.util.requests.progress.GuiApi;
import com.sydalia.shared.util.requests.progress.user.UserResponse;
import com.sydalia.shared.util.requests.progress.user.notify.NotifyRequest;
import com.sydalia.shared.util.requests.progress.user.notify.NotifyRequestPredefinedDialog;
import com.sydalia.shared.util.ui.ButtonType;
import com.sydalia.shared.util.ui.UiButtons;
import com.sydalia.shared.util.ui.UiLanguage;
import com.sydalia.shared.util.ui.UiMessage;
import com.sydalia.shared.util.ui.UiMessageConstants;

import java.util.HashMap;
import java.util.LinkedList;

import org.jdom.Element;

public class ActionItemRegistryEntry
{
  /**
   * Public, like REMOVE_UNINSTALL_IN_REINSTALL, because ProductsRegistryDefaults reads the same
   * child name from a product's defaults element.
   */
  public final static String BLOCK_START = "block-start";
  public final static String IGNORE_FOR_AGENT_START = "ignore-for-agent-start";  
  private final static String WARN_RESOURCE = "warning-resource-id";  
  private final static String DEPENDENCIES = "dependencies";  
  private final static String DEPEND_SAME = "depends-same";
  private final static String DEPEND_GLOBAL = "depends-global";
  private final static String RUN_SCRIPT = "run-script";
  private final static String TIMEOUT = "timeout";
  private final static String ALIAS = "alias";
  private final static String VERIFY_SCRIPT = "verify-script";
  private final static String ADD_STDIN = "add-stdin";
  private final static String SERVICE_ID = "service-id";
  public final static String REMOVE_UNINSTALL_IN_REINSTALL = "remove-uninstall-in-reinstall";
  private final static String REQUIRED_FIELDS = "required-fields";
  /**
   * The registry element for an entry is named "t" followed by this id, so id 17 is stored as
   * element t17 and parsed back by dropping the first character.
   */
  private int m_resourceId;
  /**
   * These starting values match those in ProductsRegistryDefaults, and both constructors overwrite
   * them from product defaults when a product is found.
   */
  private boolean m_blockStart = true;
  private boolean m_ignoreForAgentStart = false;
  private Integer m_warningResourceId = null;
  /**
   * The dependency lists stay null until the first id is added, so their getters return null
   * rather than an empty list for an entry without dependencies.
   */
  private LinkedList<Integer> m_dependenciesSame = null;
  private LinkedList<Integer> m_dependenciesGlobal = null;
  private String m_scriptVerify = null;
  private String m_scriptRun = null;
  private String m_scriptVerifyAddStdin = null;
  private String m_scriptRunAddStdin = null;
  /**
   * Both scripts default to 120000, and that value is kept when the script element has no timeout
   * child.
   */
  private int m_scriptVerifyTimeout = 120000;
  private int m_scriptRunTimeout = 120000;
  private String m_scriptVerifyAlias = null;
  private String m_scriptRunAlias = null;
  private boolean m_removeUninstallInReinstall = false;
  /**
   * The map gives lookup by name and m_requiredFieldsOrder keeps the declared order; every loop
   * over fields goes through the order list. In the XML constructor a repeated name replaces the
   * map entry but adds a second order entry, so that field is then visited twice.
   */
  private HashMap<String, ActionItemRequiredField> m_requiredFields = new HashMap<String, ActionItemRequiredField>();
  private LinkedList<String> m_requiredFieldsOrder = new LinkedList<String>();
  
  /**
   * The product is found by looking up "t" + resourceId in UiMessageConstants. When there is none,
   * the field defaults stay. Otherwise only block-start and remove-uninstall-in-reinstall come
   * from that product's defaults; dependencies, scripts and required fields stay empty.
   */
  public ActionItemRegistryEntry(int resourceId) throws PssInternalException
  {
    m_resourceId = resourceId;
    String product = new UiMessageConstants().getProduct("t" + resourceId);
    if(product == null)
    {
      return;
    }
    ProductsRegistryDefaults productRegistry = new ProductsRegistryDefaults(product);
    m_blockStart = productRegistry.getBlockStart();
    m_removeUninstallInReinstall = productRegistry.getRemoveUninstallInReinstall();
  }
  
  public ActionItemRegistryEntry(Element xmlRegistry , ProductsRegistryDefaults productsRegistryDefaults) throws PssInternalException
  {
    // An element named t17 gives id 17. A name whose remainder is not numeric throws
    // NumberFormatException.
    m_resourceId = Integer.parseInt(xmlRegistry.getName().substring(1));
    // The product default is set first so that a block-start child can override it; the same order
    // is used for remove-uninstall-in-reinstall further down.
    m_blockStart = productsRegistryDefaults.getBlockStart();
    // getChildText returns null for an absent child, so only children that are present override.
    // Boolean.parseBoolean yields false for any text other than "true", ignoring case.
    String temp = xmlRegistry.getChildText(BLOCK_START);
    if(temp != null)
    {
      m_blockStart = Boolean.parseBoolean(temp);
    }
    temp = xmlRegistry.getChildText(IGNORE_FOR_AGENT_START);
    if(temp != null)
    {
      m_ignoreForAgentStart = Boolean.parseBoolean(temp);
    }
    temp = xmlRegistry.getChildText(WARN_RESOURCE);
    if(temp != null)
    {
      // A non-numeric warning resource text throws NumberFormatException.
      m_warningResourceId = new Integer(temp);
    }
    Element xmlDependencies = xmlRegistry.getChild(DEPENDENCIES);
    if(xmlDependencies != null)
    {
      // Ids are appended in document order. The list is created only on the first child, so an
      // empty dependencies element leaves the field null.
      for(Object dependencyObject : xmlDependencies.getChildren(DEPEND_SAME))
      {
        Element dependency = (Element)dependencyObject;
        if(m_dependenciesSame == null)
        {
          m_dependenciesSame = new LinkedList<Integer>();
        }
        m_dependenciesSame.add(Integer.parseInt(dependency.getText()));
      }
      for(Object dependencyObject : xmlDependencies.getChildren(DEPEND_GLOBAL))
      {
        Element dependency = (Element)dependencyObject;
        if(m_dependenciesGlobal == null)
        {
          m_dependenciesGlobal = new LinkedList<Integer>();
        }
        m_dependenciesGlobal.add(Integer.parseInt(dependency.getText()));
      }
    }
    // The service id, add-stdin and alias are each null when their child is missing. The timeout
    // replaces the default only when a timeout child is present.
    Element xmlVerifyScript = xmlRegistry.getChild(VERIFY_SCRIPT);
    if(xmlVerifyScript != null)
    {
      m_scriptVerify = xmlVerifyScript.getChildText(SERVICE_ID);
      m_scriptVerifyAddStdin = xmlVerifyScript.getChildText(ADD_STDIN);
      m_scriptVerifyAlias = xmlVerifyScript.getChildText(ALIAS);
      String timeoutText = xmlVerifyScript.getChildText(TIMEOUT);
      if(timeoutText != null)
      {
        m_scriptVerifyTimeout = Integer.parseInt(timeoutText);
      }
    }
    Element xmlRunScript = xmlRegistry.getChild(RUN_SCRIPT);
    if(xmlRunScript != null)
    {
      m_scriptRun = xmlRunScript.getChildText(SERVICE_ID);
      m_scriptRunAddStdin = xmlRunScript.getChildText(ADD_STDIN);
      m_scriptRunAlias = xmlRunScript.getChildText(ALIAS);
      String timeoutText = xmlRunScript.getChildText(TIMEOUT);
      if(timeoutText != null)
      {
        m_scriptRunTimeout = Integer.parseInt(timeoutText);
      }
    }
    m_removeUninstallInReinstall = productsRegistryDefaults.getRemoveUninstallInReinstall();
    temp = xmlRegistry.getChildText(REMOVE_UNINSTALL_IN_REINSTALL);
    if(temp != null)
    {
      m_removeUninstallInReinstall = Boolean.parseBoolean(temp);
    }
    Element xmlRequiredFields = xmlRegistry.getChild(REQUIRED_FIELDS);
    if(xmlRequiredFields != null)
    {
      // Every child of required-fields is parsed as a field, whatever its tag name.
      for(Object requiredFieldObject : xmlRequiredFields.getChildren())
      {
        Element requiredFieldXml = (Element)requiredFieldObject;
        ActionItemRequiredField requiredField = new ActionItemRequiredField(requiredFieldXml);
        m_requiredFields.put(requiredField.getName(), requiredField);
        m_requiredFieldsOrder.add(requiredField.getName());
      }
    }
  }

  /**
   * The list is created lazily, as in the XML constructor, and ids are not checked for duplicates.
   */
  public void addDependencySame(int dependentResourceId)
  {
    if(m_dependenciesSame == null)
    {
      m_dependenciesSame = new LinkedList<Integer>();
    }
    m_dependenciesSame.add(dependentResourceId);
  }
  
  public void addDependencyGlobal(int dependentResourceId)
  {
    if(m_dependenciesGlobal == null)
    {
      m_dependenciesGlobal = new LinkedList<Integer>();
    }
    m_dependenciesGlobal.add(dependentResourceId);
  }
  
  /**
   * Returns the list held by this entry, or null, so changes a caller makes to it change this
   * entry.
   */
  public LinkedList<Integer> getDependenciesSame() throws PssInternalException
  {
    return m_dependenciesSame;
  }
  
  public LinkedList<Integer> getDependenciesGlobal() throws PssInternalException
  {
    return m_dependenciesGlobal;
  }
  
  public int getResourceId()
  {
    return m_resourceId;
  }
  
  public String getScriptVerify() throws PssInternalException
  {
    return m_scriptVerify;
  }

  public String getScriptVerifyAlias() throws PssInternalException
  {
    return m_scriptVerifyAlias;
  }
  
  public String getScriptRunAlias() throws PssInternalException
  {
    return m_scriptRunAlias;
  }

  /**
   * Only the service id and stdin are replaced; alias and timeout keep their earlier values.
   */
  public void setScriptVerify(String scriptId , String addStdin) throws PssInternalException
  {
    m_scriptVerify = scriptId;
    m_scriptVerifyAddStdin = addStdin;
  }
  
  public String getScriptRun() throws PssInternalException
  {
    return m_scriptRun;
  }

  public void setScriptRun(String scriptId , String addStdin) throws PssInternalException
  {
    m_scriptRun = scriptId;
    m_scriptRunAddStdin = addStdin;
  }
  
  public String getScriptVerifyAddStdin() throws PssInternalException
  {
    return m_scriptVerifyAddStdin;
  }
  
  public String getScriptRunAddStdin() throws PssInternalException
  {
    return m_scriptRunAddStdin;
  }
  
  public int getScriptRunTimeout() throws PssInternalException
  {
    return m_scriptRunTimeout;
  }

  public int getScriptVerifyTimeout() throws PssInternalException
  {
    return m_scriptVerifyTimeout;
  }
  
  public boolean getBlockStart() throws PssInternalException
  {
    return m_blockStart;
  }
  
  public void setBlockStart(boolean blockStart) throws PssInternalException
  {
    m_blockStart = blockStart;
  }
  
  public boolean getIgnoreForAgentStart() throws PssInternalException
  {
    return m_ignoreForAgentStart;
  }
  
  public void setIgnoreForAgentStart(boolean ignoreForAgentStart) throws PssInternalException
  {
    m_ignoreForAgentStart = ignoreForAgentStart;
  }
  
  public boolean getRemoveUninstallInReinstall() throws PssInternalException
  {
    return m_removeUninstallInReinstall;
  }
  
  public void setRemoveUninstallInReinstall(boolean removeUninstallInReinstall) throws PssInternalException
  {
    m_removeUninstallInReinstall = removeUninstallInReinstall;
  }
  
  public Integer getWarningResource() throws PssInternalException
  {
    return m_warningResourceId;
  }
  
  public void setWarningResource(Integer resourceId) throws PssInternalException
  {
    m_warningResourceId = resourceId;
  }

  /**
   * Joins the display texts of the fields in declared order with commas and no spaces; for
   * example, displays "Host" and "Port" give "Host,Port". With no required fields the result is
   * the empty string.
   */
  public String getRequiredFields(UiLanguage language) throws PssInternalException
  {
    String result = "";
    for(String name : m_requiredFieldsOrder)
    {
      ActionItemRequiredField field = m_requiredFields.get(name);
      if(result.length() > 0)
      {
        result += ",";
      }
      result += field.getDisplay(language);
    }
    return result;
  }
  
  public Parameters getRequiredFieldsValues(boolean isBatchMode , String userId , ActionItem actionItem , GuiApi guiApi , UiLanguage coreLanguage , SetupParameters setupParameters) throws PssInternalException
  {
    // With no required fields this returns an empty Parameters at once, so no dialog is shown and
    // batch mode raises no error.
    Parameters result = getRequiredFieldsValuesFromExisting(setupParameters , false);
    if(result != null)
    {
      return result;
    }
    if(isBatchMode)
    {
      // In batch mode nobody can be asked, so a missing or empty field fails here with error
      // number 11608.
      InfraException exc = new InfraException(null , "missing fields");
      exc.setErrorNumber(11608);
      throw exc;
    }
    // The user's answer replaces the caller's parameters, so the final check sees only the values
    // from the dialog. When not in GUI mode that answer is an empty set, and the final round then
    // throws.
    setupParameters = getRequiredFieldsValuesFromUser(userId , actionItem , guiApi , coreLanguage , setupParameters);
    return getRequiredFieldsValuesFromExisting(setupParameters , true);
  }
  
  /**
   * Walks the fields in order and copies each non-empty value. At the first null or empty value it
   * returns null, or, in the final round, throws an error that lists the names of all required
   * fields, not only the missing ones.
   */
  private Parameters getRequiredFieldsValuesFromExisting(SetupParameters setupParameters , boolean isFinalRound) throws PssInternalException
  {
    Parameters result = new Parameters();
    for(String name : m_requiredFieldsOrder)
    {
      ActionItemRequiredField field = m_requiredFields.get(name);
      String temp = setupParameters.getParameterValue(field.getName() , false);
      if((temp != null) && (temp.length() != 0))
      {
        result.setParameter(field.getName(), temp);
        continue;
      }
      if(isFinalRound)
      {
        throw new InfraException(null , "cannot run this action without all required fields: (" + new EnhancedSet(m_requiredFields.keySet()).toNiceString() + ")");
      }
      return null;
    }    
    return result;
  }
  
  /**
   * Shows message 11600 with OK and Cancel buttons and one dialog section per required field,
   * built in declared order from the current parameters. Any button other than OK is reported
   * through signalProcessAbort. On OK, the returned parameters are wrapped in a new
   * SetupParameters.
   */
  private SetupParameters getRequiredFieldsValuesFromUser(String userId , ActionItem actionItem , GuiApi guiApi , UiLanguage coreLanguage , Parameters setupParameters) throws PssInternalException
  {
    UiMessage uiMessage = new UiMessage(11600);
    UiButtons uiButtons = new UiButtons();
    uiButtons.add(ButtonType.OK);
    uiButtons.add(ButtonType.CANCEL);
    Element dialogData = new Element("main");
    for(String name : m_requiredFieldsOrder)
    {
      ActionItemRequiredField field = m_requiredFields.get(name);
      dialogData.addContent(field.getXmlDialog(userId , actionItem , guiApi , coreLanguage , false , setupParameters));
    }    
    // The dialog content is built first, but it is used only in GUI mode.
    if(!GuiApi.isGuiMode(guiApi))
    {
      return new SetupParameters();
    }    
    NotifyRequest notifyRequest = new NotifyRequestPredefinedDialog(uiButtons, uiMessage, "action-items-fields-specific", dialogData);
    UserResponse userResponse = guiApi.signalUserAction(notifyRequest, null);
    if(!userResponse.getButton().equals(ButtonType.OK))
    {
      guiApi.signalProcessAbort(new InfraException(null , "canceled specific parameters"));
    }    
    SetupParameters result = new SetupParameters();
    result.setParameters(userResponse.getParameters());
    return result;
  }
  
  /**
   * Both collections are replaced, so earlier fields are dropped, and the argument order becomes
   * the field order. Calling it with no arguments leaves the entry with no required fields.
   */
  public void setRequiredFields(ActionItemRequiredField... fields) throws PssInternalException
  {
    m_requiredFields = new HashMap<String, ActionItemRequiredField>();
    m_requiredFieldsOrder = new LinkedList<String>();
    for(ActionItemRequiredField field : fields)      
    {
      m_requiredFieldsOrder.add(field.getName());
      m_requiredFields.put(field.getName(), field);
    }
  }
  
  /**
   * Creates the product's directory first, stores this entry's XML as the resources tree under it,
   * and then calls ActionItemRegistry.refresh.
   */
  public void setToRegistry(ProductCode productCode) throws PssInternalException
  {
    String path = "/registry/products/infrastructure/action-item/products/" + productCode.getCode();
    QuickRegistry.createDir(path);
    QuickRegistry.setTree(path + "/" + "resources" , toXmlRegistry());
    ActionItemRegistry.refresh();
  }
  
  /**
   * block-start, ignore-for-agent-start and remove-uninstall-in-reinstall are always written. An
   * entry read back therefore no longer takes block-start or remove-uninstall-in-reinstall from the
   * product defaults. The dependencies element is written even when it is empty.
   */
  public Element toXmlRegistry() throws PssInternalException
  {
    // The root is named "t" + id so that the XML constructor can recover the id from the name.
    Element main = new RegistryElement("t" + m_resourceId);
    main.addContent(new Element(BLOCK_START).setText(Boolean.toString(m_blockStart)));
    main.addContent(new Element(IGNORE_FOR_AGENT_START).setText(Boolean.toString(m_ignoreForAgentStart)));
    main.addContent(new Element(REMOVE_UNINSTALL_IN_REINSTALL).setText(Boolean.toString(m_removeUninstallInReinstall)));
    if(m_warningResourceId != null)
    {
      main.addContent(new Element(WARN_RESOURCE).setText(m_warningResourceId.toString()));
    }
    // Global dependencies are written before same ones. Reading back groups the ids by tag, so the
    // order within each kind is kept.
    Element xmlDependencies = new Element(DEPENDENCIES);
    main.addContent(xmlDependencies);
    if(m_dependenciesGlobal != null)
    {
      for(Integer dependency : m_dependenciesGlobal)
      {
        xmlDependencies.addContent(new Element(DEPEND_GLOBAL).setText(dependency.toString()));
      }
    }
    if(m_dependenciesSame != null)
    {
      for(Integer dependency : m_dependenciesSame)
      {
        xmlDependencies.addContent(new Element(DEPEND_SAME).setText(dependency.toString()));
      }
    }
    // Script elements are written only when a service id is set. The add-stdin and alias children
    // appear only when they are non-null; the timeout is always written.
    if(m_scriptVerify != null)
    {
      Element verifyScript = new Element(VERIFY_SCRIPT);
      main.addContent(verifyScript);
      verifyScript.addContent(new Element(SERVICE_ID).setText(m_scriptVerify));
      if(m_scriptVerifyAddStdin != null)
      {
        verifyScript.addContent(new Element(ADD_STDIN).setText(m_scriptVerifyAddStdin));
      }
      if(m_scriptVerifyAlias != null)
      {
        verifyScript.addContent(new Element(ALIAS).setText(m_scriptVerifyAlias));
      }
      verifyScript.addContent(new Element(TIMEOUT).setText(Integer.toString(m_scriptVerifyTimeout)));
    }
    if(m_scriptRun != null)
    {
      Element runScript = new Element(RUN_SCRIPT);
      main.addContent(runScript);
      runScript.addContent(new Element(SERVICE_ID).setText(m_scriptRun));
      if(m_scriptRunAddStdin != null)
      {
        runScript.addContent(new Element(ADD_STDIN).setText(m_scriptRunAddStdin));
      }
      if(m_scriptRunAlias != null)
      {
        runScript.addContent(new Element(ALIAS).setText(m_scriptRunAlias));
      }
      runScript.addContent(new Element(TIMEOUT).setText(Integer.toString(m_scriptRunTimeout)));
    }
    // Fields are written in declared order through getXmlRegistry, and the XML constructor reads
    // each child of required-fields back into a field.
    if(m_requiredFields.size() > 0)
    {
      Element requiredFields = new Element(REQUIRED_FIELDS);
      main.addContent(requiredFields);
      for(String name : m_requiredFieldsOrder)
      {
        ActionItemRequiredField field = m_requiredFields.get(name);
        requiredFields.addContent(field.getXmlRegistry());
      }
    }
    return main;
  }
  
  /**
   * Registers each required field, in declared order, with the connections together with the given
   * action item.
   */
  public void updateRequiredFields(ActionItemRequiredFieldConnections connections , ActionItem actionItem) throws PssInternalException
  {
    for(String name : m_requiredFieldsOrder)
    {
      ActionItemRequiredField field = m_requiredFields.get(name);
      connections.add(field, actionItem);
    }    
  }
}
