/*
 * Sends an informer request that describes a server (port, OS flavor and type, bits, CPUs,
 * hardware model, OS version, id) for the infrastructure product, and can sync the server's proxy.
 * The constructor loads the server and caches its proxy id, which the one-argument inform and sync
 * use. syncAndinform syncs that cached proxy first and then informs through whichever proxy id it
 * is given.
 */
package com.sydalia.infra.setup.components.installers.server;

import com.sydalia.infra.db.DbServer;
import com.sydalia.infra.setup.components.RegisteredProductInfrastructure;
import com.sydalia.shared.exception.PssInternalException;
import com.sydalia.shared.sync.SyncProxy;
import com.sydalia.shared.util.informer.InformerParameters;
import com.sydalia.shared.util.informer.InformerRequestor;

public class ServerInformer {
    private DbServer m_server;
    private int m_proxyId;

    public ServerInformer(DbServer server) throws PssInternalException {
        m_server = server;
        init();
    }

    private void init() throws PssInternalException {
        // Loaded once; the proxy id is cached, so sync and inform(String) do not see later proxy
        // changes on the server.
        m_server.load();
        m_proxyId = m_server.getProxy().getId();
    }

    public void inform(String workMode, int proxyId) throws PssInternalException {
        InformerParameters parameters = new InformerParameters(RegisteredProductInfrastructure.PRODUCT_CODE.getCode(),
                RegisteredProductInfrastructure.INSTALLATION_BA.getCode(), null, null, m_server.getName(), null, proxyId, workMode);
        // The request is marked not synchronized and error-suppressed before it is sent.
        parameters.setSynchronized(false);
        parameters.setSuppressError(true);
        parameters.addFreeParameter("port", String.valueOf(m_server.getPort()));
        parameters.addFreeParameter("flavor", m_server.getOsFlavor().toString());
        parameters.addFreeParameter("os", m_server.getOsType().toString());
        parameters.addFreeParameter("bits", String.valueOf(m_server.getBits()));
        parameters.addFreeParameter("cpu", String.valueOf(m_server.getCpus()));

        // String.valueOf turns a null model or version into the text "null", whereas flavor and os
        // call toString directly and need non-null values.
        parameters.addFreeParameter("model", String.valueOf(m_server.getOsHardwareModel()));
        parameters.addFreeParameter("version", String.valueOf(m_server.getOsVersion()));
        parameters.addFreeParameter("ba-exists", "true");
        parameters.addFreeParameter("server-id", String.valueOf(m_server.getId()));
        InformerRequestor requestor = new InformerRequestor();
        requestor.addRequest(parameters);
        requestor.send();
    }

    /**
     * Informs through the server's own proxy.
     */
    public void inform(String workMode) throws PssInternalException {
        inform(workMode, m_proxyId);
    }

    /**
     * Syncs the server's own proxy.
     */
    public void sync() throws PssInternalException {
        // Always targets the proxy id cached at construction.
        SyncProxy.syncToProxy(m_proxyId, true, false, false, true, true);
    }

    /**
     * The sync goes to the cached proxy, but the inform uses the proxyId argument, which may be a
     * different proxy.
     */
    public void syncAndinform(String workMode, int proxyId) throws PssInternalException {
        //Sync the server's proxy before informing
        sync();
        inform(workMode, proxyId);
    }
}
