/*
 * Registers a VM instance for a server reported through a proxy and ties it to the instance that
 * the proxy-side id maps to. invoke loads the server by proxy and name and creates the instance on
 * the mapped instance's first app tier. It then links the new instance to the VM installation on
 * the collector server of the mapped instance's center installation, and records a dependency from
 * the mapped instance to the new one. Each helper reloads the mapped instance through the
 * translated id instead of sharing it. The instance is created first because the later two steps
 * take the created DbInstance.
 */
package com.sydalia.infra.virtualization.core;

import com.sydalia.infra.db.DbAppTier;
import com.sydalia.infra.db.DbAppTiers;
import com.sydalia.infra.db.DbInstallation;
import com.sydalia.infra.db.DbInstance;
import com.sydalia.infra.db.DbInstanceDependency;
import com.sydalia.infra.db.DbInstanceInstallation;
import com.sydalia.infra.db.DbInstanceInstallations;
import com.sydalia.infra.db.DbProxy;
import com.sydalia.infra.db.DbProxyTranslatedId;
import com.sydalia.infra.db.DbServer;
import com.sydalia.infra.setup.core.entities.EntityInstance;
import com.sydalia.infra.setup.core.registry.SetupRegistrySettings;
import com.sydalia.insight.setup.components.RegisteredProductInsight;
import com.sydalia.shared.exception.PssInternalException;

public class AddVmInstance {

    private String m_serverName;
    private DbProxy m_dbProxy;
    private int m_proxyInstanceId;
    /**
     * Chooses the vendor string written on the new instance: true gives "VMWARE", false gives
     * "VMWARE-ESX".
     */
    private boolean m_isVirtualServer;

    public AddVmInstance(DbProxy dbProxy, String serverName, int proxyInstanceId, boolean isVirtualServer) {
        m_serverName = serverName;
        m_dbProxy = dbProxy;
        m_proxyInstanceId = proxyInstanceId;
        m_isVirtualServer = isVirtualServer;
    }

    public void invoke() throws PssInternalException {
        DbServer dbServer = DbServer.loadByProxyAndName(m_dbProxy, m_serverName, false, true);
        DbInstance vmInstance = addInstance(dbServer);
        installConnectToVmInstallation(vmInstance, dbServer);
        installAddDependeny(vmInstance);
    }

    private DbInstance addInstance(DbServer dbServer) throws PssInternalException {
        // Translates the proxy-side instance id into the main-side id, then loads that instance.
        DbProxyTranslatedId dbProxyTranslatedId = DbProxyTranslatedId.loadByProxyAndProxyId(m_dbProxy, m_proxyInstanceId, DbInstance.class.getSimpleName(), true);
        DbInstance vcInstance = DbInstance.loadById(dbProxyTranslatedId.getIdMain(), true);
        DbAppTiers vcAppTiers = vcInstance.getAppTiers().getApptiers();
        // Only the first app tier is used; its name and its environment's name become the new
        // instance's tier and environment.
        DbAppTier tier = vcAppTiers.removeFirst();
        // The server name is passed as both the instance name and the server name, which is how
        // DeleteServer later finds this instance by name.
        EntityInstance vmInstance = new EntityInstance(m_dbProxy, m_serverName, RegisteredProductInsight.TECHNOLOGY_VM, m_serverName, tier.getName(), tier.getEnvironment().getName());
        if (m_isVirtualServer) {
            vmInstance.setInstanceVendor("VMWARE");
        } else {
            vmInstance.setInstanceVendor("VMWARE-ESX");
        }
        // Runs before add() so that any recovered id is already set on the entity when the record
        // is created.
        handleRecoveredInstanceId(vmInstance, dbServer);
        return vmInstance.add();
    }

    private void handleRecoveredInstanceId(EntityInstance instance, DbServer dbServer) throws PssInternalException {
        // With the registry setting off, the instance is added without a recovered id.
        if (!SetupRegistrySettings.getInstance().getSettingBoolean("auto-recover-instance-id")) {
            return;
        }
        String vmInstanceName = m_serverName;
        // Looks for an earlier VM instance, deleted ones included, whose instance name and server
        // name both equal the server name.
        Integer mainId = DbInstance.getIncludingDeleted(vmInstanceName, m_serverName, RegisteredProductInsight.TECHNOLOGY_VM);
        if (mainId == null) {
            return;
        }
        // A deleted translation for this proxy is preferred; if there is none, any translation for
        // the same main id is used. If neither exists, no recovered id is set.
        DbProxyTranslatedId translatedId = DbProxyTranslatedId.loadOnlyDeletedByProxyAndMainId(m_dbProxy, mainId, DbInstance.class.getSimpleName(), false);
        if (translatedId == null) {
            translatedId = DbProxyTranslatedId.loadByProxyAndMainId(m_dbProxy, mainId, DbInstance.class.getSimpleName(), false);
        }
        if (translatedId != null) {
            // The old proxy-side id is handed to the new instance, so the proxy can keep using the
            // id it had before.
            instance.setRecoveredInstanceId(translatedId.getIdProxy());
        }
    }

    private void installConnectToVmInstallation(DbInstance vmInstance, DbServer dbServer) throws PssInternalException {
        DbProxyTranslatedId dbProxyTranslatedId = DbProxyTranslatedId.loadByProxyAndProxyId(m_dbProxy, m_proxyInstanceId, DbInstance.class.getSimpleName(), true);
        DbInstance vmwarecenterInstance = DbInstance.loadById(dbProxyTranslatedId.getIdMain(), true);
        // Keeps only the center installations of the mapped instance; the first one's server is
        // treated as the collector.
        DbInstanceInstallations vcInstanceInstallation = vmwarecenterInstance.getInstanceInstallations(false).filterByProductAndInstallationType(RegisteredProductInsight.PRODUCT_CODE, RegisteredProductInsight
                .INSTALLATION_VMWARE_CENTER);
        DbInstallation vcInstallation = vcInstanceInstallation.getInstallations().getFirst();
        DbServer collectorServer = vcInstallation.getServer();
        // The VM installation on that collector server is the one the new VM instance is attached
        // to.
        DbInstallation vmInstallation = DbInstallation.loadByServerProductAndType(collectorServer, RegisteredProductInsight.PRODUCT_CODE, RegisteredProductInsight.INSTALLATION_VM, false, true);
        DbInstanceInstallation dbInstanceInstallation = new DbInstanceInstallation(vmInstance, vmInstallation, true);
        dbInstanceInstallation.addOrUpdate();
    }

    private void installAddDependeny(DbInstance vmInstance) throws PssInternalException {
        DbProxyTranslatedId dbProxyTranslatedId = DbProxyTranslatedId.loadByProxyAndProxyId(m_dbProxy, m_proxyInstanceId, DbInstance.class.getSimpleName(), true);
        DbInstance vmwarecenterInstance = DbInstance.loadById(dbProxyTranslatedId.getIdMain(), true);
        // The mapped instance is the major side and the VM instance the minor side;
        // RemoveVmInstance finds VM instances by walking the mapped instance's dependent minor
        // instances.
        DbInstanceDependency dependency = new DbInstanceDependency(vmwarecenterInstance, vmInstance, true);
        dependency.addOrUpdate();
    }
}
