/*
 * Reads and changes action items for one installation, optionally narrowed to one instance.
 * getAllPending and getAllCompleted send a products-api-get request carrying the identity block
 * from getAgentDetails. They write the first response to a cache file named after that identity
 * and parse the list back from the file. The add and delete methods send products-api-update
 * requests with the same identity plus an action element. The Element constructor, loadAndDump and
 * update read the element layouts these requests build and work on the database-backed items
 * directly.
 */
package com.sydalia.shared.util.actionitem;

import com.sydalia.infra.actionitem.ActionItemLogger;
import com.sydalia.infra.actionitem.core.ActionItem;
import com.sydalia.infra.actionitem.core.ActionItemOrigin;
import com.sydalia.infra.actionitem.core.ActionItems;
import com.sydalia.infra.db.DbInstallation;
import com.sydalia.infra.db.DbInstance;
import com.sydalia.infra.db.DbProxy;
import com.sydalia.infra.main.core.threads.MainThread;
import com.sydalia.infra.setup.core.entities.EntityInstallation;
import com.sydalia.infra.setup.core.entities.EntityInstance;
import com.sydalia.infra.setup.core.product.RegisteredProducts;
import com.sydalia.infra.setup.core.types.InstallationCode;
import com.sydalia.infra.setup.core.types.ProductCode;
import com.sydalia.infra.setup.core.types.TechnologyCode;
import com.sydalia.shared.communication.CommunicationConnectException;
import com.sydalia.shared.communication.CommunicationRootFolder;
import com.sydalia.shared.communication.SiteConfigParms;
import com.sydalia.shared.exception.InfraException;
import com.sydalia.shared.exception.PssInternalException;
import com.sydalia.shared.util.requests.Requestor;
import com.sydalia.shared.util.string.EnhancedString;
import com.sydalia.shared.util.ui.UiMessage;
import com.sydalia.shared.util.xml.XMLUtility;
import com.sydalia.shared.util.xml.XmlBuilderTraced;
import com.sydalia.shared.util.xml.XmlPrinter;

import java.util.LinkedList;

import org.jdom.Element;

/**
 * Action items methods for use from agent context (not from the main thread)
 */
public class ActionItemManager
{
    /**
     * Element names shared by the request builders and the parsers in this class; renaming one
     * changes the layout on both sides.
     */
    private static final String INSTALLATION = "installation";
    private static final String PRODUCT = "product-code";
    private static final String TYPE = "installation-code";
    private static final String SERVER = "server-name";
    private static final String INSTANCE = "instance";
    private static final String NAME = "name";
    private static final String TECHNOLOGY = "technology-code";
    private static final String PENDING = "pending";
    private static final String ACTION = "action";
    private static final String UPDATE_TYPE = "update-type";
    private static final String ORIGIN = "origin";
    private static final String UPDATE = "update";
    
    /**
     * Each constructor sets the installation identity. The instance fields stay null when no
     * instance is given, and a null m_instanceName is what every method tests for an
     * installation-only target.
     */
    private ProductCode m_installationProductCode;
    private InstallationCode m_installationTypeCode;
    private String m_installationServerName;
    private String m_instanceName = null;
    private String m_instanceServerName;
    private TechnologyCode m_instanceTechnologyCode;
    /**
     * Null means the cache file name gets no suffix part.
     */
    private String m_cacheFileSuffix = null;
    
    /**
     * Rejects the main thread, and product or installation codes that EnhancedString reports as
     * empty or null. A null serverName falls back to the local site name from SiteConfigParms.
     */
    public ActionItemManager(String productCode, String installationCode, String serverName) throws PssInternalException
    {
        if (MainThread.isMainThread())
            throw new InfraException(null, "this must not be used in main thread context");
        
        if (new EnhancedString(productCode).isEmptyOrNull())
            throw new InfraException(null, "invalid product code");
        if (new EnhancedString(installationCode).isEmptyOrNull())
            throw new InfraException(null, "invalid installation code");
        
        RegisteredProducts products = RegisteredProducts.getInstance();
        
        m_installationProductCode = products.produceProduct(productCode);
        m_installationTypeCode = products.produceInstallationDynamic(installationCode);
        m_installationServerName = serverName;
        
        if (m_installationServerName == null)
            m_installationServerName = new SiteConfigParms().getLocalName();
    }
    
    /**
     * Adds the instance target; a null instanceServer defaults to the local name in the same way
     * as the installation server.
     */
    public ActionItemManager(String productCode, String installationCode, String serverName,
            String instanceName, String instanceTechnologyCode, String instanceServer) throws PssInternalException
    {
        this(productCode, installationCode, serverName);
            
        m_instanceName = instanceName;
        m_instanceTechnologyCode = RegisteredProducts.getInstance().produceTechnology(instanceTechnologyCode);
        m_instanceServerName = instanceServer;
        
        if (m_instanceServerName == null)
            m_instanceServerName = new SiteConfigParms().getLocalName();
    }
    
    /**
     * Parses the layout getAgentDetails writes. The three installation children are mandatory,
     * while the instance block and its children are optional; this constructor has no main-thread
     * check.
     */
    public ActionItemManager(Element request) throws PssInternalException
    {
        RegisteredProducts products = RegisteredProducts.getInstance();
        
        Element installation = request.getChild(INSTALLATION);
        
        String product = XMLUtility.getChildTextNotEmptyMandatory(installation, PRODUCT);
        m_installationProductCode = products.produceProduct(product);
        
        String type = XMLUtility.getChildTextNotEmptyMandatory(installation, TYPE);
        m_installationTypeCode = products.produceInstallationDynamic(type);
        
        m_installationServerName = XMLUtility.getChildTextNotEmptyMandatory(installation, SERVER);

        Element instance = request.getChild(INSTANCE);
        
        // If the instance block has no name child, m_instanceName stays null and the rest of the
        // class treats the target as installation-only.
        if (instance != null)
        {
            m_instanceName = instance.getChildText(NAME);
            m_instanceServerName = instance.getChildText(SERVER);
            
            m_instanceTechnologyCode = RegisteredProducts.getInstance().produceTechnology(instance.getChildText(TECHNOLOGY));
        }
    }
    
    /**
     * Identity block sent with every request: installation product, type and server, plus an
     * instance block only when an instance name is set.
     */
    private Element getAgentDetails() throws PssInternalException
    {
        Element main = new Element("main");
        Element installation = new Element(INSTALLATION);
        main.addContent(installation);
        
        installation.addContent(new Element(PRODUCT)
            .setText(m_installationProductCode.getCode()));
        
        installation.addContent(new Element(TYPE)
            .setText(m_installationTypeCode.getCode()));
        
        installation.addContent(new Element(SERVER)
            .setText(m_installationServerName));
        
        if (m_instanceName != null)
        {
            Element instance = new Element(INSTANCE);
            main.addContent(instance);

            instance.addContent(new Element(SERVER)
                .setText(m_instanceServerName));
            
            instance.addContent(new Element(NAME)
                .setText(m_instanceName));
            
            instance.addContent(new Element(TECHNOLOGY)
                .setText(m_instanceTechnologyCode.getCode()));
        }
        
        return main;
    }
    
    public void setCacheFileSuffix(String suffix)
    {
        m_cacheFileSuffix = suffix;
    }
    
    public LinkedList<ActionItemData> getAllPending() throws PssInternalException
    {
        return getActionItems(true);
    }
        
    public LinkedList<ActionItemData> getAllCompleted() throws PssInternalException
    {
        return getActionItems(false);
    }
    
    /**
     * Refreshes the cache remotely, then always returns what the cache file holds. Connect errors
     * are logged and tolerated so that a previously written cache can still answer, while any
     * other remote error is rethrown. If the cache read then fails, the connect error's message is
     * appended so both causes reach the caller.
     */
    private LinkedList<ActionItemData> getActionItems(boolean pending) throws PssInternalException
    {
        Exception i3fpError = null;
        
        try
        {
            getFromI3fpAndSaveToCache(pending);
        }
        catch (PssInternalException e)
        {
            if (CommunicationConnectException.isConnectError(e))
            {
                ActionItemLogger.getLogger().warning("1002501", "fail loading from i3fp", null, e);
                
                i3fpError = e;
            }
            else
            {
                throw e;
            }
        }
        
        try
        {
            return getActionItemsFromCache(pending);
        }
        catch (Exception e)
        {
            String error = "failed loading from cache";
            
            if (i3fpError != null)
                error += ", and could not get result from i3 FocalPoint due to error " + i3fpError.getMessage(); 
            
            InfraException actionItemException = new InfraException(e, error);
            throw actionItemException;
        }
    }
    
    /**
     * Sends the identity block plus a pending flag and writes the first response over the cache
     * file; if sending throws, the old file is left as it was.
     */
    private void getFromI3fpAndSaveToCache(boolean pending) throws PssInternalException
    {
        Requestor requestor = new Requestor("in-action-item-simple");
        
        Element data = getAgentDetails();
        
        data.addContent(new Element(PENDING).setText(Boolean.toString(pending)));
        
        requestor.addRequest("products-api-get", data);
        
        requestor.sendRequests();

        new XmlPrinter(requestor.getFirstResponse()).print(getCacheFileName(pending));
    }
    
    /**
     * Every child of the cached root becomes one ActionItemData, and an empty root gives an empty
     * list.
     */
    private LinkedList<ActionItemData> getActionItemsFromCache(boolean pending) throws PssInternalException
    {
        LinkedList<ActionItemData> datas = new LinkedList<ActionItemData>();

        Element main = new XmlBuilderTraced(getCacheFileName(pending)).getRoot();
        
        for (Object child: main.getChildren())
        {
            datas.add(new ActionItemData((Element)child));
        }

        return datas;
    }
    
    private String getCacheFileName(boolean pending) throws PssInternalException
    {
        // E.g. codes P and T on server S, with no instance and no suffix, give
        // infra/action_item/cache/P_T_S_true.xml for pending items, where P and T are the codes'
        // string forms. Pending and completed lists therefore use separate files.
        String name = "infra/action_item/cache" + "/" + m_installationProductCode + "_" + m_installationTypeCode + "_" + m_installationServerName;
        
        if (m_instanceName != null)
        {
            name += "_" + m_instanceServerName + "_" + m_instanceTechnologyCode + "_" + m_instanceName;
        }
        
        if (m_cacheFileSuffix != null)
        {
            //pre-note -this assumes the cache is always installation+instance(maybe null)
            name += "_" + m_cacheFileSuffix;
        }
        name += "_" + pending + ".xml";
        
        return CommunicationRootFolder.getFullPath(name);
    }

    /**
     * Looks up the installation through the first DbProxy; mandatory is passed on to
     * getDbInstallation unchanged.
     */
    private DbInstallation getDbInstallation(boolean mandatory) throws PssInternalException
    {
        DbProxy dbProxy = DbProxy.loadFirst();
        return new EntityInstallation(dbProxy, m_installationServerName, m_installationProductCode, m_installationTypeCode).getDbInstallation(false, mandatory);
    }

    /**
     * With no instance set this returns null without a database lookup, whatever mandatory says.
     */
    private DbInstance getDbInstance(boolean mandatory) throws PssInternalException
    {
        if (m_instanceName == null)
            return null;

        DbProxy dbProxy = DbProxy.loadFirst();
        return new EntityInstance(dbProxy, m_instanceName, m_instanceTechnologyCode, m_instanceServerName).getDbInstance(false, mandatory);
    }

    /**
     * Appends the XML of each matching action item to response, using pending items when the
     * request has no pending flag. If the installation, or a named instance, is not found,
     * response is left unchanged.
     */
    public void loadAndDump(Element request, Element response) throws PssInternalException
    {
        boolean pending = XMLUtility.getChildTextAsBooleanWithDefault(request, PENDING, true);

        ActionItems items;
        
        if (pending)
        {
            items = ActionItems.getPendingItems();
        }
        else
        {
            // Completed items are taken as all items filtered by pending false.
            items = ActionItems.getAllItems();
            items = items.filterByPending(pending);
        }

        DbInstallation dbInstallation = getDbInstallation(false);

        if (dbInstallation == null)
            return;
          
        // Narrows to the installation first, then to the instance when one is named.
        items = items.filter(dbInstallation);

        if (m_instanceName != null)
        {
            DbInstance dbInstance = getDbInstance(false);

            if (dbInstance == null)
                return;

            items = items.filter(dbInstance);
        }

        for (ActionItem item: items.getItems())
        {
            response.addContent(item.getData().toXml());
        }
    }

    /**
     * Goes through getAllPending, so each call makes a remote request and rewrites the cache;
     * returns true on the first blocking item.
     */
    public boolean existsBlocking() throws PssInternalException
    {
        LinkedList<ActionItemData> pending = getAllPending();

        for (ActionItemData data: pending)
        {
            if (data.isBlocking())
            {
                return true;
            }
        }

        return false;
    }
    
    public boolean existsAny() throws PssInternalException
    {
        // Also refreshes the cache; true when at least one pending item exists.
        if (getAllPending().size() > 0)
            return true;

        return false;
    }
    
    /**
     * Builds the action element that update reads: message XML, origin code, update-type true for
     * add and false for delete, and an update child only when an update code is given.
     */
    private Element getActionDetails(boolean add, UiMessage resource, ActionItemOrigin origin, String updateCode) throws PssInternalException
    {
        Element action = new Element(ACTION);

        action.addContent(resource.toXml());
        
        action.addContent(new Element(ORIGIN).setText(origin.getCode()));
        action.addContent(new Element(UPDATE_TYPE).setText(Boolean.toString(add)));

        if (updateCode != null)
            action.addContent(new Element(UPDATE).setText(updateCode));
        
        return action;
    }
    
    /**
     * Reverses getActionDetails. A missing or non-true update-type means delete, and a missing
     * update child gives a null update id. The installation lookup is mandatory, and so is the
     * instance lookup when an instance is named.
     */
    public void update(Element request) throws PssInternalException
    {
        Element action = request.getChild(ACTION);
        
        UiMessage resource = new UiMessage(action, true, null);
        ActionItemOrigin origin = ActionItemOrigin.produce(action.getChildText(ORIGIN));

        boolean add = Boolean.parseBoolean(action.getChildText(UPDATE_TYPE));
        
        String updateId = action.getChildText(UPDATE);
        
        ActionItem item = new ActionItem(getDbInstallation(true), getDbInstance(true), origin, updateId, resource, null);
        
        if (add)
            item.add();
        else
            item.delete();
    }
    
    /**
     * Sends one products-api-update request; the public add and delete methods below differ only
     * in the flag, origin and update code they pass.
     */
    private void actionUpdate(boolean add, UiMessage resource, ActionItemOrigin origin, String updateCode) throws PssInternalException
    {
        Requestor requestor = new Requestor("in-action-item-simple");
        
        Element main = getAgentDetails();
        
        main.addContent(getActionDetails(add, resource, origin, updateCode));
        
        requestor.addRequest("products-api-update", main);
        
        requestor.sendRequests();
    }
    
    public void addVerificationAction(UiMessage resource) throws PssInternalException
    {
        actionUpdate(true, resource, ActionItemOrigin.IVP, null);
    }

    public void addInstallAction(UiMessage resource) throws PssInternalException
    {
        actionUpdate(true, resource, ActionItemOrigin.INSTALL, null);
    }
   
    public void addUpdateAction(UiMessage resource, String updateCode) throws PssInternalException
    {
        actionUpdate(true, resource, ActionItemOrigin.UPDATE, updateCode);
    }
    
    public void deleteVerificationAction(UiMessage resource) throws PssInternalException
    {
        actionUpdate(false, resource, ActionItemOrigin.IVP, null);
    }
    
    public void deleteUpdateAction(UiMessage resource, String updateId) throws PssInternalException
    {
        actionUpdate(false, resource, ActionItemOrigin.UPDATE, updateId);
        
    }
    
    public void deleteInstallAction(UiMessage resource) throws PssInternalException
    {
        actionUpdate(false, resource, ActionItemOrigin.INSTALL, null);
    }
    
    public void deleteUninstallAction(UiMessage resource) throws PssInternalException
    {
        actionUpdate(false, resource, ActionItemOrigin.UNINSTALL, null);
    }
}
