/*
 * Names one JDBC connection pool in a proxy's registry: remove deletes the pool's entry under the
 * pools folder and syncs that deletion to the proxy, and getPrefixForCreatePool gives the proxy's
 * registry prefix.
 */
package com.sydalia.infra.setup.core.registry;

import com.sydalia.infra.db.DbProxy;
import com.sydalia.shared.exception.PssInternalException;

public class RegistryConnectionPool
{
    private String m_name;
    private DbProxy m_proxy;
    
    public RegistryConnectionPool(String poolName, DbProxy proxy)
    {
        m_name = poolName;
        m_proxy = proxy;
    }
        
    public void remove() throws PssInternalException
    {
        String path = "registry/connection-pools/jdbc/pools/" + m_name;
        RegistryWrapper.delete(path, m_proxy);
    }
    
    public String getPrefixForCreatePool() throws PssInternalException
    {
        // For a proxy whose id is 3, this yields "/main/registry_proxies/proxy3/".
        return "/main/registry_proxies/proxy" + m_proxy.getId() + "/";
    }
}
