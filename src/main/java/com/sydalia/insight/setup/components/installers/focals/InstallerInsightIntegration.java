/*
 * Adapts the in-depth integration installer for Insight. Adding an instance integration first
 * filters out storage instances and writes technology-specific registry defaults on the instance's
 * server, then delegates to the base class. Removing one deletes the instance's Insight network
 * installation record before delegating. The framework installation code is always FOCAL, as the
 * field is set once and never reassigned.
 */
package com.sydalia.insight.setup.components.installers.focals;

import com.sydalia.infra.db.DbInstance;
import com.sydalia.infra.db.DbInstanceInstallation;
import com.sydalia.infra.setup.components.RegisteredProductInfrastructure;
import com.sydalia.infra.setup.core.components.ComponentInstallation;
import com.sydalia.infra.setup.core.installers.predefined.InstallerIndepthIntegration;
import com.sydalia.infra.setup.core.process.SetupProcess;
import com.sydalia.infra.setup.core.types.InstallationCode;
import com.sydalia.infra.setup.core.types.ProductCode;
import com.sydalia.insight.setup.components.InsightRegistryDefaults;
import com.sydalia.insight.setup.components.RegisteredProductInsight;
import com.sydalia.shared.exception.PssInternalException;

import java.util.List;

public class InstallerInsightIntegration extends InstallerIndepthIntegration {

    private InstallationCode m_frameworkInstallationCode = InstallationCode.FOCAL;
    
    public InstallerInsightIntegration(SetupProcess setupProcess, ComponentInstallation indepthFocalInstallation, ProductCode frameworkProductCode, String integrationParameterName) throws PssInternalException {
        super(setupProcess, indepthFocalInstallation, frameworkProductCode, integrationParameterName);
    }

    @Override
    protected InstallationCode getFrameworkInstallationCode() {
        return m_frameworkInstallationCode;
    }

    @Override
    protected void addInstanceIntegration(DbInstance dbInstance) throws PssInternalException {
        // Storage instances return without registry defaults and without calling the base method,
        // so no integration is added for them.
        if(!instanceShouldBeHandled(dbInstance)) {
            return;
        }

        // Defaults are written before the base integration runs, keyed by the instance's
        // technology code.
        setRegistryDefaults(dbInstance);
        super.addInstanceIntegration(dbInstance);
    }

    private boolean instanceShouldBeHandled(DbInstance dbInstance) throws PssInternalException {
        // Only the storage technology code is excluded; every other technology returns true.
        if(dbInstance.getTechnology().getTechnologyCode().equals(RegisteredProductInfrastructure.TECHNOLOGY_STORAGE)) {
            return false;
        }

        return true;
    }

    private void setRegistryDefaults(DbInstance dbInstance)  throws PssInternalException {
        new InsightRegistryDefaults(dbInstance.getServer()).setTechnologyDefaults(dbInstance.getTechnology().getTechnologyCode());
    }

    @Override
    protected void removeInstanceIntegration(DbInstance dbInstance) throws PssInternalException {
        // The network record is deleted before the base removal, so it is already gone if the base
        // step then fails.
        removeNetworkConnection(dbInstance);
        super.removeInstanceIntegration(dbInstance);
    }

    private void removeNetworkConnection(DbInstance dbInstance) throws PssInternalException {
        List<DbInstanceInstallation > tcpInstallation = dbInstance.getInstanceInstallations(true).filterByProductAndInstallationType(RegisteredProductInsight.PRODUCT_CODE, RegisteredProductInsight.INSTALLATION_NETWORK);
        // With no matching record nothing is deleted; when several match, only the first one in
        // the list is removed.
        if(tcpInstallation.size() == 0) {
            return;
        }
        
        tcpInstallation.get(0).delete();
    }
}
