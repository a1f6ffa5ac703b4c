/*
 * Sends the registry request built by the inherited builder to a proxy addressed by an alias, and
 * wraps the reply in a RegistryResponseHandler. When a backup file is configured, each reply is
 * saved to it, and if sending fails the saved reply is read back instead. The proxy id and alias
 * are kept in step only through setProxyId. Setting an alias directly leaves the id unchanged,
 * which is 0 after the alias constructor.
 */
package com.sydalia.shared.registry;

import com.sydalia.infra.registry.sync.RegistrySyncLogger;
import com.sydalia.shared.communication.ClientData;
import com.sydalia.shared.communication.ClientRequestor;
import com.sydalia.shared.exception.InfraException;
import com.sydalia.shared.exception.PssInternalException;
import com.sydalia.shared.logger.Level;

public class ProxyRegistryHandler extends RegistryRequestBuilder
{
    private int m_proxyId;
    private String m_alias;
    
    public ProxyRegistryHandler(int proxyId) throws PssInternalException
    {
        setProxyId(proxyId);
    } 
    
    public ProxyRegistryHandler(String alias) throws PssInternalException
    {
        setAlias(alias);
    }
    
    public void setProxyId(int proxyId) throws PssInternalException
    {
        m_proxyId = proxyId;
        // The alias is derived from the id, so id 7 gives "/proxy/7".
        setAlias("/proxy/" + Integer.toString(m_proxyId) );
    }
    
    public void setAlias(String alias) throws PssInternalException
    {
        m_alias = alias;
    }
    
    public int getProxyId() throws PssInternalException
    {
        return m_proxyId;
    }
    
    public RegistryResponseHandler sendRequestToProxy() throws PssInternalException
    {
        return sendRequestToProxy(  m_alias   );
    }
    
    public RegistryResponseHandler sendRequestToProxy(String alias) throws PssInternalException
    {
        RegistryResponseHandler rh;
            
        try
        {
            ClientData data = new ClientData(toDocument());
            ClientRequestor requestor = new ClientRequestor("in-registry", alias);
            data = requestor.sendAndReceive(data);
            // The reply is saved only after the exchange returns, so the backup holds the latest
            // reply received.
            if(null != m_backupFile)
            {
                backupResponse(data.getReturnedXml());
            }
            rh = new RegistryResponseHandler(data.getReturnedXml());
            return(rh);
            
        }
        catch (Exception e)
        {
            // Any failure, including one while saving the backup, falls back to the saved reply.
            return handleError(e);
        }
    }

    private RegistryResponseHandler handleError(Exception e) throws PssInternalException
    {
        try
        {
            RegistrySyncLogger.getLogger().log(Level.FINE,"-1", "ERROR in sending request trying to read response from backup file ", null, e);
            RegistryResponseHandler rh2 = new RegistryResponseHandler(readResponseFromBackup());
            return(rh2);
        } 
        catch (Exception e2)
        {
            RegistrySyncLogger.getLogger().log(Level.FINE,"-1", "Error sending request to I3FP's registry.", null, e);
            // The caller sees an exception only when both the request and the backup read fail.
            // That exception wraps the original send error.
            throw new InfraException(e, "unable to send request via communication");
        }
    }
}
