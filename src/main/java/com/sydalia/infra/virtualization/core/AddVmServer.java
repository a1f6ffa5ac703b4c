/*
 * Adds a remote server entry for the proxy and server name by building an EntityRemoteServer with
 * a null third argument and calling addNew(true). VmReportRequestsTask runs it before
 * AddVmInstance, which loads the server by this name.
 */
package com.sydalia.infra.virtualization.core;

import com.sydalia.infra.db.DbProxy;
import com.sydalia.infra.setup.core.entities.EntityRemoteServer;
import com.sydalia.shared.exception.PssInternalException;

public class AddVmServer {

    private String m_serverName;
    private DbProxy m_dbProxy;

    public AddVmServer(DbProxy dbProxy, String serverName) {
        m_serverName = serverName;
        m_dbProxy = dbProxy;
    }

    public void invoke() throws PssInternalException {
        EntityRemoteServer remoteServer = new EntityRemoteServer(m_dbProxy, m_serverName, null);
        remoteServer.addNew(true);
    }
}
