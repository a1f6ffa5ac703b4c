/*
 * Contributes SQL Server behaviour to Siebel application-tier setup. For a Siebel process it
 * supplies the collection entries that gather and verify Siebel and SQL Server details, and a
 * mandatory Siebel collector component when the proxy runs in a SQL Server environment. It also
 * picks package specifiers by component type. loadParameters reads the Siebel registry parameters
 * back through a SQL Server Siebel installer, again only in a SQL Server environment, and
 * reportSetupProcesses lists the SQL Server focal and app-tier processes.
 */
package com.sydalia.sqlserver.setup.components;

import com.sydalia.infra.setup.components.RegisteredProductInfrastructure;
import com.sydalia.infra.setup.core.collection.LoadPasswords;
import com.sydalia.infra.setup.core.collection.entries.CollectionEntries;
import com.sydalia.infra.setup.core.collection.entries.predefined.apptier.EntryVerifyFocalInstalled;
import com.sydalia.infra.setup.core.collection.entries.predefined.apptier.EntryVerifyFocalUp;
import com.sydalia.infra.setup.core.components.ComponentInstallation;
import com.sydalia.infra.setup.core.components.ComponentsInstallations;
import com.sydalia.infra.setup.core.components.FactoryComponentInstallation;
import com.sydalia.infra.setup.core.files.PackagesSpecifier;
import com.sydalia.infra.setup.core.installers.Installers;
import com.sydalia.infra.setup.core.process.SetupProcess;
import com.sydalia.infra.setup.core.process.SetupProcesses;
import com.sydalia.infra.setup.core.product.ProductSetupHandler;
import com.sydalia.shared.exception.PssInternalException;
import com.sydalia.shared.util.configuration.ProxyConfiguration;
import com.sydalia.siebel.setup.components.entries.EntrySiebelGetInstanceName;
import com.sydalia.siebel.setup.components.entries.EntrySiebelGetPath;
import com.sydalia.siebel.setup.components.processes.SetupProcessAppTierSiebel;
import com.sydalia.sqlserver.setup.components.entries.siebel.EntrySqlServerSiebelGetDatabases;
import com.sydalia.sqlserver.setup.components.entries.siebel.EntrySqlServerSiebelGetServers;
import com.sydalia.sqlserver.setup.components.entries.siebel.EntrySqlServerSiebelGetSystemDetails;
import com.sydalia.sqlserver.setup.components.entries.siebel.EntrySqlServerSiebelVerifyDbInstanceInstalled;
import com.sydalia.sqlserver.setup.components.entries.siebel.EntrySqlServerSiebelVerifyInstance;
import com.sydalia.sqlserver.setup.components.files.PackagesSpecifierSqlServerForBa;
import com.sydalia.sqlserver.setup.components.files.PackagesSpecifierSqlServerForI3fp;
import com.sydalia.sqlserver.setup.components.installers.apptiers.InstallerInstanceSqlServerSiebel;
import com.sydalia.sqlserver.setup.components.processes.SetupProcessAppTierSqlServer;
import com.sydalia.sqlserver.setup.components.processes.SetupProcessFocalSqlServer;

public class ProductSetupHandlerSqlServer extends ProductSetupHandler
{
    @Override
    public CollectionEntries getCollectionEntries(SetupProcess setupProcess) throws PssInternalException
    {
        // Processes other than the Siebel app tier get this collection back empty.
        CollectionEntries collectionEntries = new CollectionEntries();

        // Unlike getComponents and loadParameters, this branch does not check that the proxy is a
        // SQL Server environment.
        if (setupProcess instanceof SetupProcessAppTierSiebel)
        {
            collectionEntries.addEntry(new EntrySqlServerSiebelGetDatabases(setupProcess));

            collectionEntries.addEntry(new EntrySqlServerSiebelGetServers(setupProcess));

            collectionEntries.addEntry(new EntrySqlServerSiebelVerifyInstance(setupProcess));

            collectionEntries.addEntry(new EntrySqlServerSiebelVerifyDbInstanceInstalled(setupProcess));

            EntrySqlServerSiebelGetSystemDetails getSiebelInfoEntry =
                    new EntrySqlServerSiebelGetSystemDetails(setupProcess);
            EntrySiebelGetPath entryGetSiebelPath = new EntrySiebelGetPath(setupProcess, false);
            EntrySiebelGetInstanceName entryGetSiebelInstanceName = new EntrySiebelGetInstanceName(setupProcess,
                    false);

            // Path and instance name both depend on the system-details entry, which is added to
            // the collection before them.
            entryGetSiebelPath.addDependency(getSiebelInfoEntry);
            entryGetSiebelInstanceName.addDependency(getSiebelInfoEntry);

            collectionEntries.addEntry(getSiebelInfoEntry);
            collectionEntries.addEntry(entryGetSiebelPath);
            collectionEntries.addEntry(entryGetSiebelInstanceName);

            // Both verifications target the SQL Server focal type, with the same null and false
            // arguments passed to each.
            collectionEntries.addEntry(new EntryVerifyFocalInstalled(setupProcess,
                    RegisteredProductSqlServer.TYPE_FOCAL, RegisteredProductSqlServer.TECHNOLOGY_SQL,
                    null, false));
            collectionEntries.addEntry(new EntryVerifyFocalUp(setupProcess, RegisteredProductSqlServer.TYPE_FOCAL,
                    null, false));
        }

        return collectionEntries;
    }

    @Override
    public ComponentsInstallations getComponents(SetupProcess setupProcess) throws PssInternalException
    {
        ProxyConfiguration proxyConfiguration = new ProxyConfiguration(setupProcess.getProxy());
        // Read once; a Siebel process on a proxy that is not a SQL Server environment gets an
        // empty component list.
        boolean isEnvironment = proxyConfiguration.isSqlServerEnvironment();
        ComponentsInstallations components = new ComponentsInstallations();

        if (setupProcess instanceof SetupProcessAppTierSiebel && isEnvironment)
        {
            FactoryComponentInstallation factoryInstallation = new FactoryComponentInstallation();

            // The only component added is a mandatory collector of the SQL Server Siebel type.
            ComponentInstallation setupSiebelComponent = factoryInstallation
                    .produceMandatoryCollector(setupProcess, RegisteredProductSqlServer.TYPE_SIEBEL);

            components.addComponentInstallation(setupSiebelComponent);
        }

        return components;
    }

    @Override
    public PackagesSpecifier getFilesHandler(ComponentInstallation componentInstallation) throws
            PssInternalException
    {
        // equals is called on the type, so the component must report a non-null type; BA maps to
        // the BA packages, FOCAL to the i3fp packages, and any other type to null.
        if (componentInstallation.getComponentInstallationType()
                .equals(RegisteredProductInfrastructure.TYPE_BA))
        {
            return new PackagesSpecifierSqlServerForBa();
        }

        if (componentInstallation.getComponentInstallationType()
                .equals(RegisteredProductInfrastructure.TYPE_FOCAL))
        {

            // SQL Server packages for i3fp
            return new PackagesSpecifierSqlServerForI3fp();
        }

        return null;
    }


    @Override
    public Installers getInstallers(SetupProcess setupProcess,
                                    ComponentInstallation componentInstallation) throws PssInternalException
    {
        return null;
    }

    @Override
    public SetupProcesses reportSetupProcesses() throws PssInternalException
    {
        // New process instances are built on each call, with the focal process added first.
        SetupProcesses setupProcesses = new SetupProcesses();

        setupProcesses.addSetupProcess(new SetupProcessFocalSqlServer());
        setupProcesses.addSetupProcess(new SetupProcessAppTierSqlServer());

        return setupProcesses;
    }

    @Override
    public void loadParameters(SetupProcess process, LoadPasswords loadPasswords) throws PssInternalException
    {
        ProxyConfiguration proxyConfiguration = new ProxyConfiguration(process.getProxy());

        // Outside a SQL Server environment nothing is loaded, whatever the process type.
        if (!proxyConfiguration.isSqlServerEnvironment())
        {
            return;
        }

        if (process instanceof SetupProcessAppTierSiebel)
        {
            // A fresh installer is created for each load and used only for its registryLoad call,
            // which receives the caller's loadPasswords.
            InstallerInstanceSqlServerSiebel installerInstanceSqlServer = new InstallerInstanceSqlServerSiebel(
                    process);
            installerInstanceSqlServer.registryLoad(loadPasswords);
        }
    }

}
