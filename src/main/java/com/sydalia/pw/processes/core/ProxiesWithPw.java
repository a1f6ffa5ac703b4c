package com.sydalia.pw.processes.core;

import com.sydalia.infra.db.DbProxies;
import com.sydalia.infra.main.core.ProxiesCore;
import com.sydalia.infra.main.core.dispatch.ProxyRequestMessage;
import com.sydalia.infra.main.core.dispatch.ProxyResponseMessage;
import com.sydalia.infra.main.core.dispatch.RequestDispatcher;
import com.sydalia.infra.setup.components.RegisteredProductInfrastructure;
import com.sydalia.infra.setup.core.types.InstallationCode;
import com.sydalia.pw.processes.WarehouseLogger;
import com.sydalia.pw.setup.components.RegisteredProductPw;
import com.sydalia.shared.exception.PssInternalException;
import com.sydalia.shared.util.roles.core.UserPermissionsManager;
import com.sydalia.shared.util.roles.core.users.User;
import com.sydalia.shared.util.xml.XMLUtility;

import org.jdom.Document;
import org.jdom.Element;

/**
 * Lists the warehouse proxies, keeping only those the user may view with the admin view
 * permission.
 */
public class ProxiesWithPw extends ProxiesCore
{
    /**
     * Chooses the permission scope used in checkProxyPermissions.
     */
    private boolean m_checkPermissionOnAnyResource = false;

    /**
     * Constructor
     * @param userId - the user who issued the request
     * @param checkPermissionOnAnyResource - true to check the admin view permission on any resource of the proxy,
     * false to check it on the I3 technology of the proxy
     */
    public ProxiesWithPw(String userId, boolean checkPermissionOnAnyResource)
    {
        super(userId);
        
        m_checkPermissionOnAnyResource = checkPermissionOnAnyResource;
    }
    /**
     * Loads the warehouse proxies from db
     * @return the warehouse proxies
     * @throws PssInternalException
     */
    @Override
    protected DbProxies loadProxies() throws PssInternalException
    {
        // Only proxies registered under the PW product code are loaded.
        return DbProxies.loadByProduct(RegisteredProductPw.PRODUCT_CODE, true);
    }

    /**
     * Checks whether the user has the necessary permissions for viewing the warehouse proxy cache
     * @param proxyId - the proxy id
     * @return true if the user has the necessary permission
     * @throws PssInternalException 
     */
    @Override
    protected boolean checkProxyPermissions(int proxyId) throws PssInternalException
    {
        boolean hasPermissions = false;
        // The user is loaded again on every call, using the id given to the constructor.
        User user = User.loadById(getUserId());

        // Both branches check ADMINISTRATE_VIEW. Only the scope differs: any resource of the
        // proxy, or its I3 technology.
        if(isCheckPermissionOnAnyResource())
        {
            hasPermissions = user.hasPermissionOnAnyResourceSpecificProxy(
                    UserPermissionsManager.ADMINISTRATE_VIEW, proxyId);
        }
        else
        {
            hasPermissions = user.hasPermissionOnI3TechnologySpecificProxy(
                    UserPermissionsManager.ADMINISTRATE_VIEW, proxyId);
        }
        
        return hasPermissions;
    }
    
    /**
     * One request document is shared by every caller and built on first use. Since each call
     * returns the same instance, callers must not modify it.
     */
    private static Document m_usePartitionRequest = null;
    /**
     * @return the cached request asking the PW for its USE_PARTITIONS parameter
     */
    public static Document getUsePartitionRequest()
    {
        if(m_usePartitionRequest == null)
        {
            Element partitionsElement = new Element("request");

            // The request id is always "1".
            partitionsElement.setAttribute("id", "1");
            partitionsElement.addContent(new Element("parameter").setText("USE_PARTITIONS"));
            
            m_usePartitionRequest = new Document(partitionsElement);
        }
        
        return m_usePartitionRequest;
    }
    
    /**
     * @return whether the PW on the given proxy uses partitions; true if the value could not be retrieved
     */
    public static boolean isPwUsingPartitions(int proxyId)
    {
        // Defaults to true, so partitions are assumed in use whenever the value cannot be
        // obtained.
        boolean usePartition = true;
        
        try
        {
            ProxyRequestMessage proxyMessage = new ProxyRequestMessage("pw-dbms-connections", 
                    RegisteredProductInfrastructure.PRODUCT_CODE, InstallationCode.FOCAL, getUsePartitionRequest());
            
            ProxyResponseMessage proxyResponse = RequestDispatcher.sendAndReceive(
                    Integer.valueOf(proxyId), proxyMessage);
            
            // If this call or the send above throws, the catch keeps the default of true.
            usePartition = XMLUtility.getChildTextMandatoryAsBoolean(
                    
                    proxyResponse.getResponseDocument().getRootElement(), "USE_PARTITIONS");
            
            WarehouseLogger.getLogger().finer("The USE_PARTITION value retrieved from the PW on proxy " + proxyId + " is " + usePartition);
        }
        catch (Exception e)
        {
            // The failure is logged as a warning with the proxy id and then swallowed. Callers
            // never see an exception from this method.
            WarehouseLogger.getLogger().warning("2050351", "", new Object[] { Integer.valueOf(proxyId) }, e);
        }

        return usePartition;
    }
    /**
     * @return the checkPermissionOnAnyResource
     */
    public boolean isCheckPermissionOnAnyResource()
    {
        return m_checkPermissionOnAnyResource;
    }
}
