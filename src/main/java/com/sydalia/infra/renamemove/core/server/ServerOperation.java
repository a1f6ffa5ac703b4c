/*
 * Runs one maintenance operation across a whole server in a fixed order: it stops the server's
 * agents, gathers setup processes for its installations and instances, reloads and adjusts each
 * process's parameters, reruns them, refreshes the main cache, and finally syncs the proxy and
 * sends an informer event. Subclasses supply the event name and any extra informer parameters, and
 * may override the protected hooks that choose, build or tune processes. The proxy is looked up
 * lazily once and shared by every step through getProxy.
 */
package com.sydalia.infra.renamemove.core.server;

import com.sydalia.infra.agents.core.Agents;
import com.sydalia.infra.communication.services.CacheUpdate;
import com.sydalia.infra.db.DbInstallation;
import com.sydalia.infra.db.DbInstance;
import com.sydalia.infra.db.DbProxy;
import com.sydalia.infra.db.DbServer;
import com.sydalia.infra.renamemove.RenameMoveLogger;
import com.sydalia.infra.setup.SetupLogger;
import com.sydalia.infra.setup.components.RegisteredProductInfrastructure;
import com.sydalia.infra.setup.components.processes.SetupProcessFramework;
import com.sydalia.infra.setup.core.collection.LoadPasswords;
import com.sydalia.infra.setup.core.parameter.SetupParameters;
import com.sydalia.infra.setup.core.process.FactorySetupProcess;
import com.sydalia.infra.setup.core.process.SetupProcess;
import com.sydalia.infra.setup.core.process.SetupProcessAppTier;
import com.sydalia.infra.setup.core.process.SetupProcesses;
import com.sydalia.infra.setup.core.types.InstallationCode;
import com.sydalia.infra.setup.core.types.mode.FactorySetupMode;
import com.sydalia.shared.exception.PssInternalException;
import com.sydalia.shared.sync.SyncProxy;
import com.sydalia.shared.util.informer.InformerParameters;
import com.sydalia.shared.util.informer.InformerRequestor;

public abstract class ServerOperation {
    private String m_proxyAlias;
    private String m_serverName;
    private String m_userId;
    /**
     * Null until the first getProxy call, then reused for the rest of this object's life.
     */
    private DbProxy m_proxy;
    
    /**
     * Event name passed to syncAndinform as the very last step of invoke.
     */
    protected abstract String getInformerEvent() throws PssInternalException;
    /**
     * Called after the base informer parameters, including updated-server, are set, so a subclass
     * can add to or replace them before sending.
     */
    protected abstract void updateInformerParameters(InformerParameters parameters) throws PssInternalException;

    public ServerOperation(String proxyAlias, String serverName, String userId) {
        m_proxyAlias = proxyAlias;
        m_serverName = serverName;
        m_userId = userId;
    }

    /**
     * The order matters: agents are stopped before any process reruns, and the cache update and
     * informer event happen only after every rerun has returned. An exception from any step skips
     * all the later steps.
     */
    public void invoke() throws PssInternalException {
        stopAgents();
        
        SetupProcesses processes = collectServerProcesses();
        updateProcesses(processes);
        rerunProcesses(processes);
        CacheUpdate.updateMain();
        syncAndinform(getInformerEvent());
    }

    protected void stopAgents() throws PssInternalException {
        DbServer dbServer = DbServer.loadByProxyAndName(getProxy(), m_serverName, false, true);
        Agents agents = Agents.loadByServer(dbServer);
        // Control errors from individual agents are set to be ignored, so that one agent that
        // cannot be controlled does not abort the whole stop.
        agents.setIgnoreControlErrors(true);
        agents.stopAndWaitForStatusGuiWrapper(null, 30000);
    }

    /**
     * Loading comes before updating for each process, so the changes made by
     * updateProcessParameters are applied on top of freshly loaded values; the trace lines record
     * the parameters before and after.
     */
    private void updateProcesses(SetupProcesses processes) throws PssInternalException {
        for (SetupProcess process : processes.getProcesses()) {
            SetupLogger.trace("parameters before update:\n" + process.getParameters());
            loadProcessParameters(process);
            updateProcessParameters(process);
            SetupLogger.trace("parameters after update:\n" + process.getParameters());
        }
    }

    protected void loadProcessParameters(SetupProcess process) throws PssInternalException {
        RenameMoveLogger.getLogger().fine("load parameters for " + process.getParameters());
        process.loadParameters(LoadPasswords.FULL, true);
    }

    protected void updateProcessParameters(SetupProcess process) throws PssInternalException {
        SetupParameters parameters = process.getParameters();
        // This overrides whatever setup-mode the process had. For example, a framework or focal
        // process built by addProcess with EDIT ends up with INSTALL here.
        parameters.setParameter("component-still-active", true);
        parameters.setParameter("setup-mode", FactorySetupMode.INSTALL);
    }

    private void rerunProcesses(SetupProcesses processes) throws PssInternalException {
        // Sorting happens once, before any process runs, so processes run in the order set by
        // SetupProcesses.sort rather than in the order they were collected.
        processes.sort();
        for (SetupProcess process : processes.getProcesses()) {
            setParameters(process);
            // Each process runs under m_userId; a failure propagates and leaves the later
            // processes in the list unrun.
            SetupProcess.produceAndRunWithRequest(process.getParameters(), null, m_userId, true);
        }
    }

    protected void setParameters(SetupProcess process) throws PssInternalException {
        // This hook is applied just before each rerun, on top of the setup-mode set earlier.
        process.getParameters().setParameter("setup-mode-override-components", FactorySetupMode.INSTALL);
    }

    protected DbProxy getProxy() throws PssInternalException {
        if (m_proxy == null) {
            m_proxy = DbProxy.loadByAlias(m_proxyAlias, true);
        }
        return m_proxy;
    }

    protected String getProxyAlias() {
        return m_proxyAlias;
    }

    /**
     * Installations are collected first, then instances. Both go through
     * addSetupProcessIfNotRegistered, so an instance reached both ways is meant to be added only
     * once.
     */
    private SetupProcesses collectServerProcesses() throws PssInternalException {
        SetupProcesses processes = new SetupProcesses();

        // installations
        DbServer dbServer = DbServer.loadByProxyAndName(getProxy(), m_serverName, false, true);
        for (DbInstallation dbInstallation : dbServer.getInstallations(true)) {
            // In this base class the hook is always false, so every installation is considered.
            if (ignoreServerProcesses(dbInstallation))
                continue;

            addProcesses(processes, dbInstallation);
        }
        // instances
        collectServerProcesses(dbServer, processes);
        return processes;
    }

    /**
     * This overridable step collects one app-tier process per server instance into the given list
     * and returns the same list.
     */
    protected SetupProcesses collectServerProcesses(DbServer dbServer, SetupProcesses processes) throws PssInternalException {
        for (DbInstance dbInstance : dbServer.getInstances(true)) {
            addProcesses(processes, dbInstance);
        }
        return processes;
    }

    protected void addProcesses(SetupProcesses processes, DbInstance dbInstance) throws PssInternalException {
        SetupProcessAppTier process = SetupProcessAppTier.produce(dbInstance, m_userId);
        // produce can return null for an instance; such instances are skipped without error.
        if (process == null) {
            return;
        }
        processes.addSetupProcessIfNotRegistered(process);
    }

    protected void addProcesses(SetupProcesses processes, DbInstallation dbInstallation) throws PssInternalException {
        // Installations of the infrastructure product itself never yield a process.
        if (dbInstallation.getProduct().getProductCode().equals(RegisteredProductInfrastructure.PRODUCT_CODE)) {
            return;
        }

        SetupParameters parameters = new SetupParameters();
        // A framework installation yields a single process identified only by the framework name
        // and the proxy id, instead of one per instance.
        if (SetupProcessFramework.isFrameworkInstallation(dbInstallation)) {
            parameters.setParameter("setup-process", "framework");
            parameters.setParameter("detected-proxy-id", getProxy().getId());
            addProcess(processes, parameters);
            return;
        }

        if (dbInstallation.getType().getInstallationCode().equals(InstallationCode.FOCAL)) {
            // The process name is built from the product code; for example, a product whose code
            // is "abc" gives "focal-abc".
            parameters.setParameter("setup-process", "focal-" + dbInstallation.getProduct().getProductCode().getCode());
            parameters.setParameter("detected-proxy-id", getProxy().getId());
            parameters.setParameter("focal-server-machine-name", dbInstallation.getServer().getName());
            addProcess(processes, parameters);
            return;
        }

        // Any other installation yields one app-tier process per instance, each marked with
        // allow-umonitored-handling, which the plain instance path in collectServerProcesses does
        // not set.
        for (DbInstance dbInstance : dbInstallation.getInstallationInstances(true).getInstances()) {
            SetupProcessAppTier process = SetupProcessAppTier.produce(dbInstance, m_userId);
            if (process == null) {
                continue;
            }
            process.getParameters().setParameter("allow-umonitored-handling", true);
            processes.addSetupProcessIfNotRegistered(process);
        }
    }

    protected void addProcess(SetupProcesses processes, SetupParameters parameters) throws PssInternalException {
        RenameMoveLogger.getLogger().fine("adding process for parameters" + parameters);
        // The process is produced in EDIT mode; updateProcessParameters later switches it to
        // INSTALL before it reruns.
        parameters.setParameter("setup-mode", FactorySetupMode.EDIT);
        SetupProcess process = new FactorySetupProcess().produce(parameters, null);
        processes.addSetupProcessIfNotRegistered(process);
    }

    protected void syncAndinform(String event) throws PssInternalException {
        // The proxy is synced before the informer request is built and sent.
        SyncProxy.syncToProxy(getProxy().getId(), true, false, false, false, true);

        // The event is sent under the infrastructure product and BA installation codes for this
        // proxy, with the subclass's event name.
        InformerParameters parameters = new InformerParameters(RegisteredProductInfrastructure.PRODUCT_CODE.getCode(),
                RegisteredProductInfrastructure.INSTALLATION_BA.getCode(), null, getProxy().getId(), event);
        parameters.setSynchronized(true);
        parameters.setSuppressError(true);
        // Carries the server name given to the constructor.
        parameters.addFreeParameter("updated-server", m_serverName);
        updateInformerParameters(parameters);
        InformerRequestor requestor = new InformerRequestor();
        requestor.addRequest(parameters);
        requestor.send();
    }

    /**
     * This default always returns false; subclasses override it to leave out chosen installations.
     */
    protected boolean ignoreServerProcesses(DbInstallation dbInstallation) throws PssInternalException {
        return false;
    }

}
