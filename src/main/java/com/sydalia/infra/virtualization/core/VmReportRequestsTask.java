/*
 * Pool task that either adds or removes VM data, chosen by a flag set through setAddMode before
 * the task runs. The flag starts as false, so a task whose setAddMode was never called removes.
 */
package com.sydalia.infra.virtualization.core;

import com.sydalia.infra.db.DbProxy;
import com.sydalia.shared.exception.PssInternalException;
import com.sydalia.shared.util.taskpools.RunnableListItem;

/**
 * The VmReportRequestsTask handles vm sync requests: it adds a vm server and instance, or removes the vm instances.
 */
public class VmReportRequestsTask extends RunnableListItem {

    private boolean m_isAddMode;
    private DbProxy m_dbProxy;
    private String m_serverName;
    private int m_proxyInstanceId;
    private boolean m_isVirtualServer;
    /**
     * Shared across tasks; only the removal path uses it, so removed servers are informed after
     * the proxy sync.
     */
    private InformDelayedServers m_vmInformServers;

    public VmReportRequestsTask(DbProxy dbProxy, String serverName, int proxyInstanceId, boolean isVirtualServer, InformDelayedServers vmInformServers) {
        m_dbProxy = dbProxy;
        m_serverName = serverName;
        m_proxyInstanceId = proxyInstanceId;
        m_isVirtualServer = isVirtualServer;
        m_vmInformServers = vmInformServers;
    }

    public void setAddMode(boolean isAddMode) {
        m_isAddMode = isAddMode;
    }

    @Override
    public void doWork() throws PssInternalException {
        if (m_isAddMode) {
            addVm(m_dbProxy, m_serverName, m_proxyInstanceId, m_isVirtualServer);
        } else {
            new RemoveVmInstance(m_dbProxy, m_proxyInstanceId, m_serverName, m_vmInformServers).invoke();
        }
    }

    private void addVm(DbProxy dbProxy, String serverName, int proxyInstanceId, boolean isVirtualServer) throws PssInternalException {
        // The server is added first because AddVmInstance loads the server by this name.
        new AddVmServer(dbProxy, serverName).invoke();
        new AddVmInstance(dbProxy, serverName, proxyInstanceId, isVirtualServer).invoke();
    }
}
