/*
 * Sets up a J2EE application-tier instance. It names the focal J2EE process as its one
 * prerequisite and builds the ordered collection entries that gather and validate instance
 * settings. It also seeds default parameters, adds a mandatory collector component and adds a
 * cluster uninstall installer. Cluster parameter loading and removal go through a
 * SetupProcessAppTierWithCluster helper that is built around this process on each call. Static
 * helpers build the instance's registry path as "/registry/instances/j2ee/<collector
 * server>/<instance>/" from either this process or a stored DbInstance.
 */
package com.sydalia.j2ee.setup.components.processes;

import com.sydalia.infra.cluster.core.install.InterfaceSetupProcessWithCluster;
import com.sydalia.infra.cluster.core.install.SetupProcessAppTierWithCluster;
import com.sydalia.infra.cluster.core.install.entries.EntryClusterName;
import com.sydalia.infra.cluster.core.install.entries.EntryClusterNameValidate;
import com.sydalia.infra.cluster.core.install.entries.EntryInstanceIdentifier;
import com.sydalia.infra.db.DbInstance;
import com.sydalia.infra.db.DbInstances;
import com.sydalia.infra.db.DbProxyTranslatedId;
import com.sydalia.infra.setup.components.entries.apptier.EntryAppTierName;
import com.sydalia.infra.setup.core.collection.LoadPasswords;
import com.sydalia.infra.setup.core.collection.entries.CollectionEntries;
import com.sydalia.infra.setup.core.collection.entries.predefined.apptier.EntryAppTierRequiresFramework;
import com.sydalia.infra.setup.core.collection.entries.predefined.apptier.EntryVerifyFocalInstalled;
import com.sydalia.infra.setup.core.collection.entries.predefined.apptier.EntryVerifyFocalUp;
import com.sydalia.infra.setup.core.components.ComponentInstallation;
import com.sydalia.infra.setup.core.components.ComponentsInstallations;
import com.sydalia.infra.setup.core.components.FactoryComponentInstallation;
import com.sydalia.infra.setup.core.installers.Installers;
import com.sydalia.infra.setup.core.process.SetupProcessAppTierLocal;
import com.sydalia.infra.setup.core.process.SetupProcesses;
import com.sydalia.infra.setup.core.types.TechnologyCode;
import com.sydalia.j2ee.setup.components.RegisteredProductJ2ee;
import com.sydalia.j2ee.setup.components.entries.apptier.EntryJ2eeAppTierSupportMatrix;
import com.sydalia.j2ee.setup.components.entries.apptier.EntryJ2eeDetectedApplicationInstance;
import com.sydalia.j2ee.setup.components.entries.apptier.EntryJ2eeForceAdvanceForSharedConfiguration;
import com.sydalia.j2ee.setup.components.entries.apptier.EntryJ2eeGetServers;
import com.sydalia.j2ee.setup.components.entries.apptier.EntryJ2eeIdentifierValidate;
import com.sydalia.j2ee.setup.components.entries.apptier.EntryJ2eeInstanceName;
import com.sydalia.j2ee.setup.components.entries.apptier.EntryJ2eeInstanceNameValidate;
import com.sydalia.j2ee.setup.components.entries.apptier.EntryJ2eeIsCluster;
import com.sydalia.j2ee.setup.components.entries.apptier.EntryJ2eeIsClusterValidate;
import com.sydalia.j2ee.setup.components.entries.apptier.EntryJ2eeJavaHome;
import com.sydalia.j2ee.setup.components.entries.apptier.EntryJ2eeSharedConfigurationInstance;
import com.sydalia.j2ee.setup.components.entries.apptier.EntryJ2eeSharedConfigurationInstanceValidate;
import com.sydalia.j2ee.setup.components.entries.apptier.EntryJ2eeTypeAndVersionValidate;
import com.sydalia.j2ee.setup.components.entries.apptier.EntryJ2eeUseSharedConfiguration;
import com.sydalia.j2ee.setup.components.entries.apptier.EntryJ2eeUseSharedConfigurationValidate;
import com.sydalia.j2ee.setup.components.entries.apptier.EntryJ2eeVendor;
import com.sydalia.j2ee.setup.components.entries.apptier.EntryJ2eeVersions;
import com.sydalia.j2ee.setup.components.entries.apptier.EntryJ2eeWeblogicServer;
import com.sydalia.j2ee.setup.components.entries.apptier.EntryJ2eeWeblogicStartedByNodeManager;
import com.sydalia.j2ee.setup.components.entries.apptier.EntryJ2eeWeblogicStartedByNodeManagerValidate;
import com.sydalia.j2ee.setup.components.entries.apptier.EntryJ2eeWebsphereServer;
import com.sydalia.j2ee.setup.components.installers.InstallerUninstallClusterActionItemJ2ee;
import com.sydalia.shared.exception.PssInternalException;

public class SetupProcessAppTierJ2ee extends SetupProcessAppTierLocal implements InterfaceSetupProcessWithCluster
{
    /**
     * Public keys for the process parameters; loadSelfParameters writes three of them: the Java
     * home, the use-shared-configuration flag and the shared-configuration instance id.
     */
    public static final String PARAMETER_J2EE_TYPE = "j2ee-type";
    public static final String PARAMETER_J2EE_VERSION = "j2ee-version";
    public static final String PARAMETER_J2EE_DETECT_APPLICATION_INSTANCE = "j2ee-application-instance";
    public static final String PARAMETER_J2EE_JAVA_HOME = "j2ee-java-home";
    public static final String PARAMETER_J2EE_WEBLOGIC_STARTED_BY_NODE_MANAGER = "j2ee-weblogic-started-by-node-manager";
    public static final String PARAMETER_J2EE_WEBLOGIC_SERVER = "j2ee-weblogic-server";
    public static final String PARAMETER_J2EE_WEBSPHERE_SERVER = "j2ee-websphere-server";
    public static final String PARAMETER_J2EE_USE_SHARED_CONFIGURATION = "j2ee-use-shared-configuration";
    public static final String PARAMETER_J2EE_SHARED_CONFIGURATION_INSTANCE_ID = "j2ee-shared-configuration-instance-id";

    public static final String INSTANCES_TECHNOLOGY_REGISTRY = "j2ee";

    @Override
    public TechnologyCode getInstanceTechnology()
    {
        return RegisteredProductJ2ee.TECHNOLOGY_J2EE;
    }

    @Override
    protected SetupProcesses getRequiredProcesses() throws PssInternalException
    {
        // Each call returns a new set whose only member is a new focal J2EE process.
        SetupProcesses setupProcesses = new SetupProcesses();
        setupProcesses.addSetupProcess(new SetupProcessFocalJ2ee());
        return setupProcesses;
    }

    @Override
    public CollectionEntries getCollectionEntries() throws PssInternalException
    {
        // Appends to the entries from the base app-tier process, in the order added here;
        // EntryJ2eeIsClusterValidate is added after all the shared-configuration entries, not
        // right after EntryJ2eeIsCluster.
        CollectionEntries collectionEntries = super.getCollectionEntries();
        collectionEntries.addEntry(new EntryInstanceIdentifier(this));
        collectionEntries.addEntry(new EntryJ2eeIdentifierValidate(this));
        collectionEntries.addEntry(new EntryClusterName(this));
        collectionEntries.addEntry(new EntryClusterNameValidate(this));
        collectionEntries.addEntry(new EntryJ2eeIsCluster(this));
        collectionEntries.addEntry(new EntryJ2eeUseSharedConfiguration(this));
        collectionEntries.addEntry(new EntryJ2eeUseSharedConfigurationValidate(this));
        collectionEntries.addEntry(new EntryJ2eeSharedConfigurationInstance(this));
        collectionEntries.addEntry(new EntryJ2eeSharedConfigurationInstanceValidate(this));
        collectionEntries.addEntry(new EntryJ2eeForceAdvanceForSharedConfiguration(this));
        collectionEntries.addEntry(new EntryJ2eeIsClusterValidate(this));
        collectionEntries.addEntry(new EntryJ2eeInstanceName(this));
        collectionEntries.addEntry(new EntryJ2eeInstanceNameValidate(this));
        collectionEntries.addEntry(new EntryJ2eeAppTierSupportMatrix(this));
        collectionEntries.addEntry(new EntryJ2eeGetServers(this));
        collectionEntries.addEntry(new EntryJ2eeVendor(this));
        collectionEntries.addEntry(new EntryJ2eeJavaHome(this));
        collectionEntries.addEntry(new EntryJ2eeWeblogicServer(this));
        collectionEntries.addEntry(new EntryJ2eeWebsphereServer(this));
        collectionEntries.addEntry(new EntryJ2eeVersions(this));
        collectionEntries.addEntry(new EntryJ2eeTypeAndVersionValidate(this));
        collectionEntries.addEntry(new EntryAppTierName(this));
        collectionEntries.addEntry(new EntryJ2eeWeblogicStartedByNodeManagerValidate(this));

        // The framework and focal checks take the J2EE technology code and focal type from
        // RegisteredProductJ2ee as arguments.
        collectionEntries.addEntry(new EntryAppTierRequiresFramework(this,RegisteredProductJ2ee.TECHNOLOGY_J2EE));
        collectionEntries.addEntry(new EntryVerifyFocalUp(this,RegisteredProductJ2ee.TYPE_FOCAL));
        collectionEntries.addEntry(new EntryVerifyFocalInstalled(this,RegisteredProductJ2ee.TYPE_FOCAL,RegisteredProductJ2ee.TECHNOLOGY_J2EE));
        // Kept in a variable because addDependency below must receive this same object; a second
        // new instance would be a separate entry.
        EntryJ2eeDetectedApplicationInstance entryDetectedApplication = new EntryJ2eeDetectedApplicationInstance(this);
        collectionEntries.addEntry(entryDetectedApplication);
        // The node manager entry depends on the detected application instance
        EntryJ2eeWeblogicStartedByNodeManager entryWeblogicStartedByNodeManager = new EntryJ2eeWeblogicStartedByNodeManager(this);
        entryWeblogicStartedByNodeManager.addDependency(entryDetectedApplication);
        collectionEntries.addEntry(entryWeblogicStartedByNodeManager);
        return collectionEntries;
    }

    @Override
    protected void loadSelfParameters(LoadPasswords parametersFile, boolean regenerate) throws PssInternalException
    {
        // Base parameters load first; the Java home is then set to an empty string on every load,
        // whatever the value of regenerate.
        super.loadSelfParameters(parametersFile, regenerate);
        getParameters().setParameter(PARAMETER_J2EE_JAVA_HOME, "");

        // The helper wraps this process, loads the cluster parameters into it and is then dropped.
        SetupProcessAppTierWithCluster setupProcessAppTierWithCluster = new SetupProcessAppTierWithCluster(this);
        setupProcessAppTierWithCluster.loadSelfParameters();
        RegisteredProductJ2ee.TYPE_COLLECTOR.registryLoad(this);

        //identifier
        EntryJ2eeInstanceName.loadIdentifier(getParameters());

        // Keeps only the major instances this instance depends on that share its technology.
        DbInstances majorInstances = this.getDbInstance().getDependentMajorInstances().getMajorInstances().filterByTechnology(this.getDbInstance().getTechnology());
        // Set to false first so the flag always has a value; when no matching major instance
        // exists, the shared-configuration instance id is not set here.
        getParameters().setParameter(PARAMETER_J2EE_USE_SHARED_CONFIGURATION, false);
        if (majorInstances.size() > 0) {
            // Use the first major instance as the shared configuration instance
            DbInstance jbossDbInstance = majorInstances.getFirst();
            // Stores the id as seen through this process's proxy, not the main database id: if the
            // first major instance has main id 42 and proxy id 7, the flag becomes true and the
            // instance id parameter becomes 7.
            int jbossInstanceIdInProxy = DbProxyTranslatedId.loadByProxyAndMainId(getProxy(), jbossDbInstance.getId(), DbInstance.class.getSimpleName(), true).getIdProxy();
            getParameters().setParameter(PARAMETER_J2EE_USE_SHARED_CONFIGURATION, true);
            getParameters().setParameter(PARAMETER_J2EE_SHARED_CONFIGURATION_INSTANCE_ID, jbossInstanceIdInProxy);
        }
    }

    @Override
    protected ComponentsInstallations getComponents() throws PssInternalException
    {
        // Only one component is returned: a mandatory collector of the J2EE collector type, made
        // by the factory with this process as its context.
        ComponentsInstallations components = new ComponentsInstallations();
        FactoryComponentInstallation factoryComponentInstallation = new FactoryComponentInstallation();
        ComponentInstallation componentInstallationCollecotr = factoryComponentInstallation.produceMandatoryCollector(this, RegisteredProductJ2ee.TYPE_COLLECTOR);
        components.addComponentInstallation(componentInstallationCollecotr);

        return components;
    }

    /**
     * Uses this process's collector server name and instance name.
     */
    public String getInstanceRegistryPath() throws PssInternalException
    {
        return getInstanceRegistryPath(this.getCollectorServerName(), this.getInstanceName());
    }

    /**
     * Builds the same path from a stored instance, with the name of the instance's server used as
     * the collector server name.
     */
    public static String getInstanceRegistryPath(DbInstance dbJ2eeInstance) throws PssInternalException
    {
        return getInstanceRegistryPath(dbJ2eeInstance.getServer().getName(), dbJ2eeInstance.getName());
    }

    /**
     * Plain concatenation: server "srv1" and instance "app" give
     * "/registry/instances/j2ee/srv1/app/", with a trailing slash; each part is inserted as given,
     * so a null part appears as the text "null".
     */
    public static String getInstanceRegistryPath(String collectorServerName, String instanceName) throws PssInternalException
    {
        return "/registry/instances/j2ee/" + collectorServerName + "/" + instanceName + "/";
    }

    @Override
    protected Installers getSelfInstallers() throws PssInternalException
    {
        // Adds the J2EE cluster uninstall action item installer to the list the base process
        // returns.
        Installers installers = super.getSelfInstallers();
        InstallerUninstallClusterActionItemJ2ee installerUninstallClusterActionItemJ2ee = new InstallerUninstallClusterActionItemJ2ee(this);
        installers.addInstaller(installerUninstallClusterActionItemJ2ee);
        return installers;
    }

    @Override
    public void removeNonUserParameters() throws PssInternalException
    {
        // Base removal runs first, then a new cluster helper removes the cluster non-user
        // parameters, matching the helper's role in loadSelfParameters.
        super.removeNonUserParameters();
        SetupProcessAppTierWithCluster setupProcessAppTierWithCluster = new SetupProcessAppTierWithCluster(this);
    	setupProcessAppTierWithCluster.removeNonUserParameters();
    }
}
