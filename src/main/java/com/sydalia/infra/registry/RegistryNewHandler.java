/*
 * Registers the requests served under the in-new-registry service id by mapping three request
 * names to their request classes. Those classes cover getting files for sync, syncing a proxy
 * registry file and deleting a proxy registry file. Any other request name has no entry in this
 * handler's table.
 */
package com.sydalia.infra.registry;

import com.sydalia.infra.registry.requests.RequestDeleteRegistryFile;
import com.sydalia.infra.registry.requests.RequestGetRegistryForSync;
import com.sydalia.infra.registry.requests.RequestRegistryFileProxySync;
import com.sydalia.shared.exception.PssInternalException;
import com.sydalia.shared.util.requests.Handler;

public class RegistryNewHandler extends Handler
{
    public static final String SERVICE_ID="in-new-registry";

    public RegistryNewHandler() throws PssInternalException
    {   super();
    }

    /**
     * Each name added here must be unique within this handler, since it is the key a request is
     * dispatched by.
     */
    @Override
    protected void fillRequestsTable() throws PssInternalException
    {    addRequestType("get-sync-files", RequestGetRegistryForSync.class);
         addRequestType("sync-proxy-registry-file", RequestRegistryFileProxySync.class);
         addRequestType("sync-proxy-delete-registry-file", RequestDeleteRegistryFile.class);
    }
}
