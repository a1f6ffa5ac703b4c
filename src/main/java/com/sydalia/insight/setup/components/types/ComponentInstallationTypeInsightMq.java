/*
 * Defines the Insight MQ collector component type under the Insight product code and the MQ
 * installation code. When the component is added, it applies the MQ technology defaults to the
 * target server's registry. It rejects servers whose OS type is S390, provides the Insight agent
 * package specifier, and returns three installers. The per-instance add hook and both remove hooks
 * have empty bodies.
 */
package com.sydalia.insight.setup.components.types;

import com.sydalia.infra.db.DbInstance;
import com.sydalia.infra.db.DbServer;
import com.sydalia.infra.setup.core.components.ComponentInstallation;
import com.sydalia.infra.setup.core.components.types.ComponentInstallationTypeCollector;
import com.sydalia.infra.setup.core.files.PackagesSpecifier;
import com.sydalia.infra.setup.core.installers.Installers;
import com.sydalia.infra.setup.core.installers.predefined.AgentControl;
import com.sydalia.infra.setup.core.process.SetupProcess;
import com.sydalia.infra.setup.core.types.os.types.OsTypeS390;
import com.sydalia.insight.setup.components.InsightRegistryDefaults;
import com.sydalia.insight.setup.components.RegisteredProductInsight;
import com.sydalia.insight.setup.components.files.PackagesSpecifierInsightAgent;
import com.sydalia.insight.setup.components.installers.apptiers.InstallerInsightMq;
import com.sydalia.insight.setup.components.installers.apptiers.InstallerInstanceMq;
import com.sydalia.shared.exception.PssInternalException;

public class ComponentInstallationTypeInsightMq extends ComponentInstallationTypeCollector {

    public ComponentInstallationTypeInsightMq() {
        super(RegisteredProductInsight.PRODUCT_CODE, RegisteredProductInsight.INSTALLATION_MQ);
    }

    @Override
    public void registryAdd(SetupProcess setupProcess, DbServer server) throws PssInternalException {
        // The defaults are written through the given server. The setupProcess argument is not
        // used.
        new InsightRegistryDefaults(server).setTechnologyDefaults(RegisteredProductInsight.TECHNOLOGY_MQ);
    }

    @Override
    public void registryAddPerInstance(SetupProcess setupProcess, DbServer server, DbInstance dbInstance) throws PssInternalException {
    }

    @Override
    public void registryRemove(SetupProcess setupProcess, DbServer server) throws PssInternalException {
    }

    @Override
    public void registryRemovePerInstance(SetupProcess setupProcess, DbServer server, DbInstance dbInstance) throws PssInternalException {
    }

    @Override
    public boolean isServerValid(DbServer server) throws PssInternalException {
        // The check relies on OsType equality against a new OsTypeS390 instance. An S390 server
        // gives false and every other OS type gives true.
        if (server.getOsType().equals(new OsTypeS390())) {
            return false;
        }

        return true;
    }

    @Override
    public PackagesSpecifier getFilesHandler() throws PssInternalException {
        return new PackagesSpecifierInsightAgent();
    }

    @Override
    public Installers getInstallers(SetupProcess setupProcess, ComponentInstallation componentInstallation) throws PssInternalException {
        Installers installers = new Installers();

        // Adds three installers in this order: the MQ instance installer, then the Insight MQ
        // installer, then agent control. Agent control is built with its boolean flag set to true.
        installers.addInstaller(new InstallerInstanceMq(setupProcess));
        installers.addInstaller(new InstallerInsightMq(setupProcess, componentInstallation));
        installers.addInstaller(new AgentControl(setupProcess, componentInstallation, true));

        return installers;
    }

}
