/*
 * Undoes AddVmInstance for one reported server. It loads the instance mapped from the proxy id and
 * walks its dependencies whose major technology is that instance's own technology. Each dependency
 * whose minor instance runs on the named server, compared case-insensitively, is handled in one of
 * two ways. Technologies with historical data are only marked unmonitored. All others lose the
 * dependency, the link to the collector's VM installation and the instance itself.
 */
package com.sydalia.infra.virtualization.core;

import com.sydalia.infra.db.DbInstallation;
import com.sydalia.infra.db.DbInstance;
import com.sydalia.infra.db.DbInstanceDependency;
import com.sydalia.infra.db.DbInstanceInstallation;
import com.sydalia.infra.db.DbInstanceInstallations;
import com.sydalia.infra.db.DbProxy;
import com.sydalia.infra.db.DbProxyTranslatedId;
import com.sydalia.infra.db.DbServer;
import com.sydalia.infra.setup.core.entities.EntityInstance;
import com.sydalia.insight.setup.components.RegisteredProductInsight;
import com.sydalia.shared.exception.PssInternalException;

import java.util.LinkedList;

public class RemoveVmInstance {

    private DbProxy m_dbProxy;
    private int m_proxyInstanceId;
    private String m_installedServerName;
    private InformDelayedServers m_vmInformServers;

    public RemoveVmInstance(DbProxy dbProxy, int proxyInstanceId, String installedServerName, InformDelayedServers vmInformServers) {
        m_dbProxy = dbProxy;
        m_proxyInstanceId = proxyInstanceId;
        m_installedServerName = installedServerName;
        m_vmInformServers = vmInformServers;
    }

    public void invoke() throws PssInternalException {
        DbProxyTranslatedId dbProxyTranslatedId = DbProxyTranslatedId.loadByProxyAndProxyId(m_dbProxy, m_proxyInstanceId, DbInstance.class.getSimpleName(), true);
        DbInstance vmwarecenterInstance = DbInstance.loadById(dbProxyTranslatedId.getIdMain(), true);
        LinkedList<DbInstanceDependency> depends = vmwarecenterInstance.getDependentMinorInstances().filterByMajorTechnology(vmwarecenterInstance.getTechnology());
        for (DbInstanceDependency depend : depends) {
            DbInstance vmInstance = depend.getMinorInstance();
            // The match ignores case, so an installed server name "Host01" matches a stored
            // "host01".
            if (vmInstance.getServer().getName().equalsIgnoreCase(m_installedServerName)) {
                if (vmInstance.getTechnology().getTechnologyCode().isShowHistoricalDataSupported()) {
                    vmInstance.setMonitored(false);
                    vmInstance.update();
                } else {
                    // The dependency and the installation link are deleted before the instance
                    // itself is removed.
                    depend.delete();
                    uninstallConnectToVmInstallation(vmInstance);
                    // Passes the shared InformDelayedServers, whose queued servers are informed
                    // only after syncAndInform has synced the proxy.
                    new EntityInstance(vmInstance).remove(true, m_vmInformServers);
                }
            }
        }
    }

    private void uninstallConnectToVmInstallation(DbInstance vmInstance) throws PssInternalException {
        DbProxyTranslatedId dbProxyTranslatedId = DbProxyTranslatedId.loadByProxyAndProxyId(m_dbProxy, m_proxyInstanceId, DbInstance.class.getSimpleName(), true);
        DbInstance vmwarecenterInstance = DbInstance.loadById(dbProxyTranslatedId.getIdMain(), true);
        DbInstanceInstallations vcInstanceInstallation = vmwarecenterInstance.getInstanceInstallations(false).filterByProductAndInstallationType(RegisteredProductInsight.PRODUCT_CODE, RegisteredProductInsight.INSTALLATION_VMWARE_CENTER);
        DbInstallation vcInstallation = vcInstanceInstallation.getInstallations().getFirst();
        DbServer collectorServer = vcInstallation.getServer();
        // Finds the same collector VM installation that AddVmInstance attached the instance to.
        DbInstallation vmInstallation = DbInstallation.loadByServerProductAndType(collectorServer, RegisteredProductInsight.PRODUCT_CODE, RegisteredProductInsight.INSTALLATION_VM, true, true);
        DbInstanceInstallation connection = DbInstanceInstallation.load(vmInstance, vmInstallation, true);
        connection.delete(false);
    }
}
