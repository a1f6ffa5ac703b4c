/*
 * Drives setup of a .NET application-tier instance. It names the parameters that the installers
 * read and that InstallerInstanceDotNet uses as the last segment of its registry keys. It requires
 * the .NET focal process, lists the collection entries with three detections that depend on
 * instance detection, and loads stored values when an existing instance is opened. Its only
 * component is one mandatory collector, installed by the collector installer through script inputs
 * built from these parameters.
 */
package com.sydalia.dotnet.setup.components.processes;

import com.sydalia.dotnet.setup.components.RegisteredProductDotNet;
import com.sydalia.dotnet.setup.components.entries.apptier.EntryDotNetAppTierSupportMatrix;
import com.sydalia.dotnet.setup.components.entries.apptier.EntryDotNetDetectInstances;
import com.sydalia.dotnet.setup.components.entries.apptier.EntryDotNetDetectSqlDatabases;
import com.sydalia.dotnet.setup.components.entries.apptier.EntryDotNetDetectSqlInstances;
import com.sydalia.dotnet.setup.components.entries.apptier.EntryDotNetDetectType;
import com.sydalia.dotnet.setup.components.entries.apptier.EntryDotNetDetectWebInstances;
import com.sydalia.dotnet.setup.components.entries.apptier.EntryDotNetGetServers;
import com.sydalia.dotnet.setup.components.entries.apptier.EntryDotNetInstanceName;
import com.sydalia.dotnet.setup.components.entries.apptier.EntryDotNetInstanceNameValidate;
import com.sydalia.dotnet.setup.components.entries.apptier.EntryDotNetProcessName;
import com.sydalia.dotnet.setup.components.entries.apptier.EntryDotNetSyntaxMandatory;
import com.sydalia.dotnet.setup.components.entries.apptier.EntryDotNetSyntaxSqlServer;
import com.sydalia.dotnet.setup.components.entries.apptier.EntryDotNetVerifyCollector;
import com.sydalia.dotnet.setup.components.installers.InstallerInstanceDotNet;
import com.sydalia.dotnet.setup.components.types.ComponentInstallationTypeDotNetCollector;
import com.sydalia.infra.setup.components.entries.apptier.EntryAppTierName;
import com.sydalia.infra.setup.core.collection.LoadPasswords;
import com.sydalia.infra.setup.core.collection.entries.CollectionEntries;
import com.sydalia.infra.setup.core.collection.entries.predefined.apptier.EntryAppTierRequiresFramework;
import com.sydalia.infra.setup.core.collection.entries.predefined.apptier.EntryVerifyFocalInstalled;
import com.sydalia.infra.setup.core.collection.entries.predefined.apptier.EntryVerifyFocalUp;
import com.sydalia.infra.setup.core.components.ComponentInstallation;
import com.sydalia.infra.setup.core.components.ComponentsInstallations;
import com.sydalia.infra.setup.core.components.FactoryComponentInstallation;
import com.sydalia.infra.setup.core.process.SetupProcessAppTierLocal;
import com.sydalia.infra.setup.core.process.SetupProcesses;
import com.sydalia.infra.setup.core.types.TechnologyCode;
import com.sydalia.shared.exception.PssInternalException;

public class SetupProcessAppTierDotNet extends SetupProcessAppTierLocal
{
    /**
     * These values also end the registry keys in InstallerInstanceDotNet, so renaming one changes
     * where that value is stored and read.
     */
    public static final String PARAMETER_APPLICATION_NAME = "application-name";
    public static final String PARAMETER_SQL_INSTANCE = "sql-instance";
    public static final String PARAMETER_TYPE = "type";
    public static final String PARAMETER_PROCESS_NAME = "process-name";
    public static final String PARAMETER_DB_NAMES = "dbnames";
    public static final String PARAMETER_SQL_USER = "sql-user";
    /**
     * The install script receives this parameter's value as its password line.
     */
    public static final String PARAMETER_SQL_ENCRYPTED_PASSWORD = "sql-encrypted-password";

    @Override
    public TechnologyCode getInstanceTechnology()
    {
        return RegisteredProductDotNet.TECHNOLOGY_DOTNET;
    }

    @Override
    protected SetupProcesses getRequiredProcesses() throws PssInternalException
    {
        // The .NET focal process is the only required process.
        SetupProcesses requiredProcesses = new SetupProcesses();
        
        requiredProcesses.addSetupProcess(new SetupProcessFocalDotNet());
        
        return requiredProcesses;
    }

    @Override
    public CollectionEntries getCollectionEntries() throws PssInternalException
    {
        // Entries are added after the inherited ones.
        CollectionEntries collectionEntries = super.getCollectionEntries();
        
        // Kept in a variable because the SQL, web and type detection entries below each declare a
        // dependency on it.
        EntryDotNetDetectInstances entryDotNetDetectInstances = new EntryDotNetDetectInstances(this);
        
        collectionEntries.addEntry(new EntryDotNetAppTierSupportMatrix(this));
        collectionEntries.addEntry(entryDotNetDetectInstances);
        collectionEntries.addEntry(new EntryDotNetDetectSqlDatabases(this));
        collectionEntries.addEntry(new EntryDotNetGetServers(this));
        collectionEntries.addEntry(new EntryDotNetSyntaxMandatory(this));
        collectionEntries.addEntry(new EntryDotNetSyntaxSqlServer(this));
        collectionEntries.addEntry(new EntryDotNetVerifyCollector(this));

        EntryDotNetDetectSqlInstances entryDotNetDetectSqlInstances = new EntryDotNetDetectSqlInstances(this);
        entryDotNetDetectSqlInstances.addDependency(entryDotNetDetectInstances);
        collectionEntries.addEntry(entryDotNetDetectSqlInstances);

        EntryDotNetDetectWebInstances entryDotNetDetectWebInstances = new EntryDotNetDetectWebInstances(this);
        entryDotNetDetectWebInstances.addDependency(entryDotNetDetectInstances);
        collectionEntries.addEntry(entryDotNetDetectWebInstances);

        EntryDotNetDetectType entryDotNetDetectType = new EntryDotNetDetectType(this);
        entryDotNetDetectType.addDependency(entryDotNetDetectInstances);
        collectionEntries.addEntry(entryDotNetDetectType);
        
        collectionEntries.addEntry(new EntryDotNetInstanceName(this));
        collectionEntries.addEntry(new EntryDotNetInstanceNameValidate(this));
        collectionEntries.addEntry(new EntryDotNetProcessName(this));
        collectionEntries.addEntry(new EntryAppTierName(this));
        collectionEntries.addEntry(new EntryVerifyFocalUp(this, RegisteredProductDotNet.TYPE_FOCAL));
        collectionEntries.addEntry(new EntryVerifyFocalInstalled(this, RegisteredProductDotNet.TYPE_FOCAL, RegisteredProductDotNet.TECHNOLOGY_DOTNET));
        collectionEntries.addEntry(new EntryAppTierRequiresFramework(this, RegisteredProductDotNet.TECHNOLOGY_DOTNET));
        
        return collectionEntries;
    }

    @Override
    protected void loadSelfParameters(LoadPasswords loadPasswords, boolean blockByServerVersion) throws PssInternalException
    {
        // The parent load runs first, then the password is replaced with a fixed prompt text, then
        // instance and collector registry values are loaded.
        super.loadSelfParameters(loadPasswords, blockByServerVersion);
        
        // The stored password is not loaded; the user has to enter it again.
        getParameters().setParameter(SetupProcessAppTierDotNet.PARAMETER_SQL_ENCRYPTED_PASSWORD,
                "--- this field should be updated by the user ---");

        // InstallerInstanceDotNet builds its registry keys from the instance server name and
        // instance name in its constructor, so these must be available at this point.
        new InstallerInstanceDotNet(this).registryLoad();
        new ComponentInstallationTypeDotNetCollector().registryLoad(this);
    }

    @Override
    protected ComponentsInstallations getComponents() throws PssInternalException
    {
        ComponentsInstallations componentsInstallations = new ComponentsInstallations();

        FactoryComponentInstallation factoryComponentInstallation = new FactoryComponentInstallation();

        // Exactly one mandatory collector component, of the .NET collector type, is declared.
        ComponentInstallation componentInstallationCollector = factoryComponentInstallation
                .produceMandatoryCollector(this, new ComponentInstallationTypeDotNetCollector());
        
        componentsInstallations.addComponentInstallation(componentInstallationCollector);
        
        return componentsInstallations;
    }
}
