/*
 * Deletes a server that a proxy no longer reports, or records an action item when it cannot.
 * invoke first checks isDeleteRequired, which needs the auto-remove-instances setting on and no
 * focal installation on the server; otherwise only an action item is added. A monitored server
 * that is not up to date has its data removed directly. Any other server goes through
 * runSetupProcesses: the base ServerOperation run with this class's hook overrides, removal of the
 * VM instance named after the server, deletion of the server record, and a proxy sync. Any
 * exception in that chain is logged and turned into an action item.
 */
package com.sydalia.infra.virtualization.core;

import com.sydalia.alerts.setup.components.RegisteredProductAlertsFocal;
import com.sydalia.alerts.setup.components.RegisteredProductAlertsPoint;
import com.sydalia.infra.actionitem.core.ActionItem;
import com.sydalia.infra.actionitem.core.ActionItemOrigin;
import com.sydalia.infra.cli.drivers.install.clean.DriverRemoveServerFromDb;
import com.sydalia.infra.db.DbInstallation;
import com.sydalia.infra.db.DbInstallations;
import com.sydalia.infra.db.DbInstance;
import com.sydalia.infra.db.DbProxy;
import com.sydalia.infra.db.DbServer;
import com.sydalia.infra.renamemove.core.server.ServerOperation;
import com.sydalia.infra.setup.components.RegisteredProductInfrastructure;
import com.sydalia.infra.setup.components.processes.SetupProcessFramework;
import com.sydalia.infra.setup.core.entities.EntityInstance;
import com.sydalia.infra.setup.core.entities.EntityServer;
import com.sydalia.infra.setup.core.parameter.SetupParameters;
import com.sydalia.infra.setup.core.process.SetupProcess;
import com.sydalia.infra.setup.core.process.SetupProcessAppTier;
import com.sydalia.infra.setup.core.process.SetupProcesses;
import com.sydalia.infra.setup.core.registry.SetupRegistrySettings;
import com.sydalia.infra.setup.core.types.InstallationCode;
import com.sydalia.infra.setup.core.types.mode.FactorySetupMode;
import com.sydalia.infra.update.core.version.ServersVersions;
import com.sydalia.infra.virtualization.VirtualizationLogger;
import com.sydalia.insight.setup.components.RegisteredProductInsight;
import com.sydalia.shared.exception.PssInternalException;
import com.sydalia.shared.sync.SyncProxy;
import com.sydalia.shared.util.informer.InformerParameters;
import com.sydalia.shared.util.ui.UiMessage;

public class DeleteServer extends ServerOperation {

    private DbProxy m_dbProxy;
    private DbServer m_server;
    private String m_userId;

    public DeleteServer(DbProxy dbProxy, String serverName, String adminUserId) throws PssInternalException {
        super(dbProxy.getAlias(), serverName, adminUserId);
        m_dbProxy = dbProxy;
        m_userId = adminUserId;
        // The server is loaded once here; deleteServer reloads it by id before deciding whether to
        // remove it.
        m_server = DbServer.loadByProxyAndName(m_dbProxy, serverName, true, true);
    }

    @Override
    public void invoke() throws PssInternalException {
        if (!isDeleteRequired()) {
            addActionItem();
            return;
        }
        //a monitored server that is not up to date only has its data removed from the db
        if (m_server.getMonitored() && !new ServersVersions().isServerUptoDate(m_server)) {
            DriverRemoveServerFromDb.removeServer(m_server);
        } else {
            runSetupProcesses();
        }
    }


    private void runSetupProcesses() throws PssInternalException {
        try {
            // The steps run in order. An exception in any of them skips the remaining steps, so,
            // for example, a failed VM instance removal means the server record is not deleted and
            // no sync runs.
            super.invoke();
            removeVMInstances();
            deleteServer();
            runSync(m_dbProxy);
        } catch (Exception e) {
            VirtualizationLogger.getLogger().warning("1001343", "delete server failed", new Object[] { m_server.getName() }, e);
            addActionItem();
        }
    }

    private boolean isDeleteRequired() throws PssInternalException {
        // When the setting is off nothing is deleted, and invoke adds an action item instead.
        if (!SetupRegistrySettings.getInstance().getSettingBoolean("auto-remove-instances")) {
            VirtualizationLogger.getLogger().fine(" server " + m_server.getName() + " no deleted due to registry settings");
            return false;
        }
        // if focal exists on server then the server is not deleted
        if (m_server.getInstallations(true).filterByInstallationType(InstallationCode.FOCAL).size() > 0) {
            VirtualizationLogger.getLogger().fine(" server " + m_server.getName() + " no deleted due to focal");
            return false;
        }

        return true;
    }

    /**
     * Left empty, so the base operation stops no agents for this server.
     */
    @Override
    protected void stopAgents() throws PssInternalException {

    }

    private void addActionItem() throws PssInternalException {
        UiMessage message = new UiMessage(17712, "remove server leftovers");
        // The message carries the server name as its "server" parameter.
        message.setParameter("server", m_server.getName());

        // The action item is attached to the server's TYPE_BA component installation when one
        // exists, otherwise to the main installation.
        DbInstallation actionItemInstallation = DbInstallation.loadByServerAndComponentInstallationType(m_server, RegisteredProductInfrastructure.TYPE_BA, true, false);
        if (actionItemInstallation == null) {
            //take focal.main installation
            actionItemInstallation = RegisteredProductInfrastructure.TYPE_MAIN.getInstalledDbInstallation();
        }

        //add to action items
        ActionItem item = new ActionItem(actionItemInstallation, null, ActionItemOrigin.UNINSTALL, null, message, null);
        item.add();
    }

    private void removeVMInstances() throws PssInternalException {
        // Finds the VM instance whose name equals the server name, matching how AddVmInstance
        // names the instances it creates. When there is none, nothing is removed.
        DbInstance vmInstance = DbInstance.loadByServerTechnologyAndName(m_server, RegisteredProductInsight.TECHNOLOGY_VM, m_server.getName(), true, false);
        if (vmInstance != null) {
            deleteInstance(vmInstance, false);
        }
    }

    private void deleteServer() throws PssInternalException {
        // Reloaded by id because the earlier steps may already have removed the server; null then
        // means there is nothing left to delete.
        m_server = DbServer.loadById(m_server.getId(), false);
        if (m_server == null) {
            return;
        }
        // The server is removed only when it has at most one installation left. With 0 or 1 it is
        // removed; with 2 or more it is kept, logged and reported as an action item.
        if (m_server.getInstallations(false).size() <= 1) {
            EntityServer server = new EntityServer(m_server);
            server.remove(false, true);
        } else {
            VirtualizationLogger.getLogger().fine("Won't delete server with installations. Server name: " + m_server.getName());
            addActionItem();
        }
    }

    /**
     * Static and proxy-parameterised, so the sync does not depend on this object's state.
     */
    protected static void runSync(DbProxy dbProxy) throws PssInternalException {
        SyncProxy.syncToProxyStandard(dbProxy.getId());
    }

    private void deleteInstance(DbInstance dbInstance, boolean autoRemoveServerOther) throws PssInternalException {
        // Instances of technologies that support historical data are only marked unmonitored so
        // that their history stays. All others are removed outright, the same rule
        // RemoveVmInstance applies.
        if (dbInstance.getTechnology().getTechnologyCode().isShowHistoricalDataSupported()) {

            dbInstance.setMonitored(false);
            dbInstance.update();
        } else {
            EntityInstance entityInstance = new EntityInstance(dbInstance);
            entityInstance.remove(autoRemoveServerOther);
        }
    }

    /**
     * Reads the installations from the database rather than from the DbInstallation that was
     * passed in, and reports true on the first focal type found.
     */
    private static boolean isFocalExistsOnServer(DbServer dbServer) throws PssInternalException {
        DbInstallations dbInstallations = DbInstallations.loadByServer(dbServer, false);
        for (DbInstallation installation : dbInstallations) {
            if (InstallationCode.FOCAL.equals(installation.getType().getCode())) {
                return true;
            }
        }
        return false;
    }

    @Override
    protected String getInformerEvent() {
        return "UNINSTALL";
    }

    @Override
    protected void updateInformerParameters(InformerParameters parameters) throws PssInternalException {

    }

    @Override
    protected void updateProcessParameters(SetupProcess process) throws PssInternalException {

    }

    @Override
    protected boolean ignoreServerProcesses(DbInstallation dbInstallation) throws PssInternalException {
        // Returns true, meaning skipped, for focal, main infrastructure and SNMP installations. A
        // point installation is skipped only when the same server also holds a focal installation.
        // Every other type returns false.
        String installationCode = dbInstallation.getType().getCode();
        if (!InstallationCode.FOCAL.equals(installationCode) && !RegisteredProductInfrastructure.INSTALLATION_MAIN.equals(installationCode) && !RegisteredProductAlertsFocal.TYPE_SNMP.equals(installationCode)) {
            if (RegisteredProductAlertsPoint.INSTALLATION_POINT.getCode().equals(installationCode)) {
                if (isFocalExistsOnServer(dbInstallation.getServer())) {
                    return true;
                }
            }
            return false;
        }
        return true;
    }

    @Override
    protected void addProcesses(SetupProcesses processes, DbInstallation dbInstallation) throws PssInternalException {
        SetupParameters parameters = new SetupParameters();
        // Framework installations get a single "framework" process and nothing else.
        if (SetupProcessFramework.isFrameworkInstallation(dbInstallation)) {
            parameters.setParameter("setup-process", "framework");
            parameters.setParameter("detected-proxy-id", getProxy().getId());
            addProcess(processes, parameters);
            return;
        }
        if (dbInstallation.getType().getInstallationCode().equals(InstallationCode.FOCAL)) {
            // A focal installation gets one process named "focal-" plus its product code, and
            // carries the server name so that process can target it.
            parameters.setParameter("setup-process", "focal-" + dbInstallation.getProduct().getProductCode().getCode());
            parameters.setParameter("detected-proxy-id", getProxy().getId());
            parameters.setParameter("focal-server-machine-name", dbInstallation.getServer().getName());
            addProcess(processes, parameters);
            return;
        } else {
            // For any other installation, one app-tier process is built per instance. Instances
            // with no process are skipped, and the registry call only adds processes not already
            // registered.
            for (DbInstance dbInstance : dbInstallation.getInstallationInstances(false).getInstances()) {
                SetupProcessAppTier process = SetupProcessAppTier.produce(dbInstance, m_userId);
                if (process == null) {
                    continue;
                }
                processes.addSetupProcessIfNotRegistered(process);
            }
        }
    }

    @Override
    protected void setParameters(SetupProcess process) throws PssInternalException {
        // These three parameters are written on each process passed to this hook and put it into
        // uninstall mode.
        process.getParameters().setParameter("uninstall-ignore", true);
        process.getParameters().setParameter("disable-server-action-items", true);
        process.getParameters().setParameter("setup-mode", FactorySetupMode.UNINSTALL);
    }
}
