/*
 * Queues servers that removal operations hand over and, in syncAndInform, syncs the proxy first
 * and only then sends the UNINSTALL informer for each queued server.
 */
package com.sydalia.infra.virtualization.core;

import com.sydalia.infra.db.DbServer;
import com.sydalia.infra.setup.components.installers.server.ServerInformer;
import com.sydalia.shared.exception.PssInternalException;
import com.sydalia.shared.sync.SyncProxy;

import java.util.Collections;
import java.util.LinkedList;
import java.util.List;

/**
 * Collects removed servers whose uninstall informer is delayed until after the proxy sync.
 */
public class InformDelayedServers {

    /**
     * Wrapped with Collections.synchronizedList so that several pool tasks sharing one instance
     * can add to it.
     */
    private volatile List<DbServer> m_serversToRemove = Collections.synchronizedList(new LinkedList<DbServer>());

    public void removeServer(DbServer dbServer) {
        m_serversToRemove.add(dbServer);
    }

    public void syncAndInform(int proxyId) throws PssInternalException {
        // The sync comes before any informer, which is the delay this class exists for.
        SyncProxy.syncToProxy(proxyId, true, false, false, true, true);
        for (DbServer dbServer : m_serversToRemove) {
            // Null entries are skipped rather than informed.
            if (dbServer != null) {
                ServerInformer serverInformer = new ServerInformer(dbServer);
                serverInformer.inform("UNINSTALL", proxyId);
            }
        }
    }
}
