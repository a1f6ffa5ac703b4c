/*
 * Sets up a J2EE application tier on the local machine. It reports the J2EE technology and builds
 * the list of collection entries from the inherited entries plus J2EE, cluster and focal checks.
 * Before collection it sets default parameters, and it adds one mandatory collector component and
 * a cluster-uninstall installer. Cluster-specific parameter loading and removal go to a
 * SetupProcessAppTierWithCluster wrapped around this process, so both work on the same parameter
 * set. Instance registry paths are built from a collector host name and an instance name under the
 * j2ee branch.
 */
package com.sydalia.j2ee.setup.components.processes;

import com.sydalia.infra.cluster.core.install.InterfaceSetupProcessWithCluster;
import com.sydalia.infra.cluster.core.install.SetupProcessAppTierWithCluster;
import com.sydalia.infra.cluster.core.install.entries.EntryClusterName;
import com.sydalia.infra.cluster.core.install.entries.EntryClusterNameValidate;
import com.sydalia.infra.cluster.core.install.entries.EntryInstanceIdentifier;
import com.sydalia.infra.db.DbInstance;
import com.sydalia.infra.db.DbInstances;
import com.sydalia.infra.setup.components.entries.apptier.EntryTierName;
import com.sydalia.infra.setup.core.collection.LoadPasswords;
import com.sydalia.infra.setup.core.collection.entries.CollectionEntries;
import com.sydalia.infra.setup.core.collection.entries.predefined.apptier.EntryAppTierRequiresFramework;
import com.sydalia.infra.setup.core.collection.entries.predefined.apptier.EntryVerifyFocalInstalled;
import com.sydalia.infra.setup.core.collection.entries.predefined.apptier.EntryVerifyFocalUp;
import com.sydalia.infra.setup.core.components.ComponentInstallation;
import com.sydalia.infra.setup.core.components.ComponentsInstallations;
import com.sydalia.infra.setup.core.components.FactoryComponentInstallation;
import com.sydalia.infra.setup.core.installers.Installers;
import com.sydalia.infra.setup.core.process.SetupProcessTierLocal;
import com.sydalia.infra.setup.core.process.SetupProcesses;
import com.sydalia.infra.setup.core.types.TechnologyCode;
import com.sydalia.j2ee.setup.components.RegisteredProductJ2ee;
import com.sydalia.j2ee.setup.components.entries.apptier.EntryJ2eeAppTierSupportMatrix;
import com.sydalia.j2ee.setup.components.entries.je.EntryJ2eeDetectedApplicationInstance;
import com.sydalia.j2ee.setup.components.entries.apptier.EntryJ2eeForceAdvanceForSharedConfiguration;
import com.sydalia.j2ee.setup.components.entries.apptier.EntryJ2eeGetServers;
import com.sydalia.j2ee.setup.components.entries.apptier.EntryJ2eeIdentifierValidate;
import com.sydalia.j2ee.setup.components.entries.apptier.EntryJ2eeInstanceName;
import com.sydalia.j2ee.setup.components.entries.apptier.EntryJ2eeInstanceNameValidate;
import com.sydalia.j2ee.setup.components.entries.apptier.EntryJ2eeIsCluster;
import com.sydalia.j2ee.setup.components.entries.apptier.EntryJ2eeIsClusterValidate;
import com.sydalia.j2ee.setup.components.entries.apptier.EntryJ2eeJavaHome;
import com.sydalia.j2ee.setup.components.entries.je.EntryJ2eeSharedConfigurationInstance;
import com.sydalia.j2ee.setup.components.entries.apptier.EntryJ2eeSharedConfigurationInstanceValidate;
import com.sydalia.j2ee.setup.components.entries.apptier.EntryJ2eeVendor;
import com.sydalia.j2ee.setup.components.entries.je.EntryJ2eeTypeAndVersionValidate;
import com.sydalia.j2ee.setup.components.entries.apptier.EntryJ2eeUseSharedConfiguration;
import com.sydalia.j2ee.setup.components.entries.apptier.EntryJ2eeUseSharedConfigurationValidate;
import com.sydalia.j2ee.setup.components.entries.apptier.EntryJ2eeVersions;
import com.sydalia.j2ee.setup.components.entries.apptier.EntryJ2eeWeblogicServer;
import com.sydalia.j2ee.setup.components.entries.apptier.EntryJ2eeWeblogicStartedByNodeManager;
import com.sydalia.j2ee.setup.components.entries.apptier.EntryJ2eeWeblogicStartedByNodeManagerValidate;
import com.sydalia.j2ee.setup.components.entries.apptier.EntryJ2eeWebsphereServer;
import com.sydalia.j2ee.setup.components.installers.InstallerUninstallClusterActionItemJ2ee;
import com.sydalia.shared.exception.PssInternalException;
import com.sydalia.tpm.setup.components.RegisteredProductTpm;

public class SetupProcessTierJ2ee
  extends SetupProcessTierLocal
  implements InterfaceSetupProcessWithCluster
{
  /**
   * Keys under which collected J2EE values are stored in the process parameters.
   * loadSelfParameters writes the java-home and shared-configuration keys as literal strings equal
   * to these values, so renaming a constant here does not change what that method writes.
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
  
  /**
   * Equal to the j2ee path segment in getInstanceRegistryPath(String, String), which writes that
   * segment literally instead of using this constant.
   */
  public static final String INSTANCES_TECHNOLOGY_REGISTRY = "j2ee";
  
  public TechnologyCode getInstanceTechnology()
  {
    return RegisteredProductJ2ee.TECHNOLOGY_J2EE;
  }
  
  /**
   * No prerequisite setup processes are declared, and null is returned rather than an empty
   * collection.
   */
  protected SetupProcesses getRequiredProcesses()
    throws PssInternalException
  {
    return null;
  }
  
  public CollectionEntries getCollectionEntries()
    throws PssInternalException
  {
    // The inherited entries come first, and the J2EE entries are appended after them in the order
    // written here. Each validate entry is added right after the entry it is named after, for
    // example the instance identifier and then EntryJ2eeIdentifierValidate.
    CollectionEntries result = super.getCollectionEntries();
    result.addEntry(new EntryInstanceIdentifier(this));
    result.addEntry(new EntryJ2eeIdentifierValidate(this));
    result.addEntry(new EntryClusterName(this));
    result.addEntry(new EntryClusterNameValidate(this));
    result.addEntry(new EntryJ2eeIsCluster(this));
    result.addEntry(new EntryJ2eeUseSharedConfiguration(this));
    result.addEntry(new EntryJ2eeUseSharedConfigurationValidate(this));
    result.addEntry(new EntryJ2eeSharedConfigurationInstance(this));
    result.addEntry(new EntryJ2eeSharedConfigurationInstanceValidate(this));
    result.addEntry(new EntryJ2eeForceAdvanceForSharedConfiguration(this));
    result.addEntry(new EntryJ2eeIsClusterValidate(this));
    result.addEntry(new EntryJ2eeInstanceName(this));
    result.addEntry(new EntryJ2eeInstanceNameValidate(this));
    result.addEntry(new EntryJ2eeAppTierSupportMatrix(this));
    result.addEntry(new EntryJ2eeGetServers(this));
    result.addEntry(new EntryJ2eeVendor(this));
    result.addEntry(new EntryJ2eeJavaHome(this));
    result.addEntry(new EntryJ2eeWeblogicServer(this));
    result.addEntry(new EntryJ2eeWebsphereServer(this));
    result.addEntry(new EntryJ2eeVersions(this));
    result.addEntry(new EntryJ2eeTypeAndVersionValidate(this));
    result.addEntry(new EntryTierName(this));
    result.addEntry(new EntryJ2eeWeblogicStartedByNodeManagerValidate(this));
    // The framework requirement and the focal checks are parameterized with the J2EE technology
    // code and the focal type taken from the registered products.
    result.addEntry(new EntryAppTierRequiresFramework(this, RegisteredProductJ2ee.TECHNOLOGY_J2EE));
    result.addEntry(new EntryVerifyFocalUp(this, RegisteredProductTpm.TYPE_FOCAL));
    result.addEntry(new EntryVerifyFocalInstalled(this, RegisteredProductTpm.TYPE_FOCAL, RegisteredProductJ2ee.TECHNOLOGY_J2EE));
    // The detected-instance entry is kept in a local variable so that the node-manager entry below
    // can take it as a dependency.
    EntryJ2eeDetectedApplicationInstance eDetect = new EntryJ2eeDetectedApplicationInstance(this);
    result.addEntry(eDetect);
    // The node-manager entry is made dependent on the detected application instance.
    EntryJ2eeWeblogicStartedByNodeManager eNode = new EntryJ2eeWeblogicStartedByNodeManager(this);
    eNode.addDependency(eDetect);
    result.addEntry(eNode);
    return result;
  }
  
  protected void loadSelfParameters(LoadPasswords pText, boolean pBlock)
    throws PssInternalException
  {
    // The parent load runs first, and the lines after it overwrite or add to what it set.
    super.loadSelfParameters(pText, pBlock);
    // Java home is reset on every load, whatever value was loaded before.
    getParameters().setParameter("j2ee-java-home", "");
    // A throwaway cluster helper loads the cluster parameters into this process's own parameter
    // set.
    new SetupProcessAppTierWithCluster(this).loadSelfParameters();
    RegisteredProductJ2ee.TYPE_COLLECTOR.registryLoad(this);
    EntryJ2eeInstanceName.loadIdentifier(getParameters());
    // Collects the major instances that depend on this process's db instance and keeps only those
    // with the same technology code.
    DbInstances dbInstances = getDbInstance().getDependentMajorInstances().getMajorInstances().filterByTechnology(getDbInstance().getTechnologyCode());
    
    // Shared configuration defaults to off, and only a matching dependent instance turns it on.
    getParameters().setParameter("j2ee-use-shared-configuration", false);
    // With several matching instances, only the first is used. For example, if two are found, the
    // first one's translated id becomes the shared configuration instance id and the second is
    // ignored.
    if (dbInstances.size() > 0)
    {
      DbInstance dbInstance = dbInstances.getFirst();
      getParameters().setParameter("j2ee-use-shared-configuration", true);
      getParameters().setParameter("j2ee-shared-configuration-instance-id", dbInstance.getTranslatedId());
    }
  }
  
  protected ComponentsInstallations getComponents()
    throws PssInternalException
  {
    ComponentsInstallations result = new ComponentsInstallations();
    FactoryComponentInstallation factory = new FactoryComponentInstallation();
    // The result always holds exactly one component, the mandatory J2EE collector.
    ComponentInstallation component = factory.produceMandatoryCollector(this, RegisteredProductJ2ee.TYPE_COLLECTOR);
    result.addComponentInstallation(component);
    return result;
  }
  
  public String getInstanceRegistryPath()
    throws PssInternalException
  {
    // Uses the collector server name as the host segment.
    return getInstanceRegistryPath(getCollectorServerName(), getInstanceName());
  }
  
  public static String getInstanceRegistryPath(DbInstance pDbInstance)
    throws PssInternalException
  {
    // Uses the instance's server name as the host and the instance's name.
    return getInstanceRegistryPath(pDbInstance.getServer().getName(), pDbInstance.getName());
  }
  
  public static String getInstanceRegistryPath(String pCHost, String pCInstance)
    throws PssInternalException
  {
    // For example, host srv1 and instance inst give /registry/instances/j2ee/srv1/inst/. A null
    // argument is concatenated as the text null.
    return "/registry/instances/j2ee/" + pCHost + "/" + pCInstance + "/";
  }
  
  protected Installers getSelfInstallers()
    throws PssInternalException
  {
    Installers result = super.getSelfInstallers();
    // The cluster-uninstall action item is added after the inherited installers.
    result.addInstaller(new InstallerUninstallClusterActionItemJ2ee(this));
    return result;
  }
  
  public void removeNonUserParameters()
    throws PssInternalException
  {
    super.removeNonUserParameters();
    // Cluster parameters are removed after the inherited removal, through a fresh helper on this
    // same process.
    new SetupProcessAppTierWithCluster(this).removeNonUserParameters();
  }
}
