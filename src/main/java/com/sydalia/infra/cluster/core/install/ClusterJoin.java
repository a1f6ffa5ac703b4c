/*
 * Merges a set of standalone web or J2EE instances, given by their ids on a proxy, into one
 * cluster. invoke runs a fixed sequence: translate the ids to instances, validate them, fill the
 * cluster's recovered ids pool with one entry per instance, install the cluster unless it already
 * has instances, give the cluster's first instance the app tiers and registry settings of the
 * first source instance, then uninstall every source instance. The instance list loaded first is
 * shared by all later steps. Most values are read from the first instance only, which the checks
 * make valid by requiring the instances to match it. Action items from the cluster install and
 * from each uninstall are collected and returned.
 */
package com.sydalia.infra.cluster.core.install;

import com.sydalia.infra.actionitem.core.ActionItems;
import com.sydalia.infra.cluster.core.instances.ClusterType;
import com.sydalia.infra.db.DbAppTier;
import com.sydalia.infra.db.DbAppTiers;
import com.sydalia.infra.db.DbCluster;
import com.sydalia.infra.db.DbInstance;
import com.sydalia.infra.db.DbInstances;
import com.sydalia.infra.db.DbProxy;
import com.sydalia.infra.db.DbProxyTranslatedId;
import com.sydalia.infra.db.DbServer;
import com.sydalia.infra.renamemove.core.registry.RegistrySettings;
import com.sydalia.infra.setup.components.RegisteredProductInfrastructure;
import com.sydalia.infra.setup.core.collection.LoadPasswords;
import com.sydalia.infra.setup.core.entities.EntityInstanceAppTier;
import com.sydalia.infra.setup.core.parameter.SetupParameters;
import com.sydalia.infra.setup.core.process.SetupProcess;
import com.sydalia.infra.setup.core.process.SetupProcessAppTier;
import com.sydalia.infra.setup.core.types.mode.FactorySetupMode;
import com.sydalia.infra.update.core.version.ServersVersions;
import com.sydalia.infra.update.core.version.UpdateVersion;
import com.sydalia.j2ee.setup.components.RegisteredProductJ2ee;
import com.sydalia.j2ee.setup.components.processes.SetupProcessAppTierJ2ee;
import com.sydalia.j2ee.setup.components.types.vendors.FactoryJ2eeVendor;
import com.sydalia.j2ee.setup.components.types.vendors.J2eeVendor;
import com.sydalia.shared.exception.InfraException;
import com.sydalia.shared.exception.PssInternalException;
import com.sydalia.shared.registry.QuickRegistry;
import com.sydalia.shared.util.roles.core.Users;
import com.sydalia.web.setup.components.RegisteredProductWeb;
import com.sydalia.web.setup.components.installers.WebRegistry;

import java.util.LinkedList;

public class ClusterJoin
{
  private DbProxy m_dbProxy;
  /**
   * When true, real instance names are not read from the registry or put into the pool.
   */
  private boolean m_upgradeMode;
  /**
   * Ids as known on the proxy; loadInstances translates them to main ids.
   */
  private LinkedList<Integer> m_instancesIdsOnProxy;
  private String m_clusterName;
  
  /**
   * Filled by loadInstances; every other private method reads it, so invoke must load it first.
   */
  private DbInstances m_instances;

  
  public ClusterJoin(DbProxy dbProxy, boolean upgradeMode, LinkedList<Integer> instancesIdsOnProxy, String clusterName) throws PssInternalException
  {
    m_dbProxy = dbProxy;
    m_upgradeMode = upgradeMode;
    m_instancesIdsOnProxy = instancesIdsOnProxy;
    m_clusterName = clusterName;
  }
  
  public ActionItems invoke() throws PssInternalException
  {
    //get instances data
    loadInstances();
    
    //perform sanity check for instances
    sanityCheck();
    
    //create a new recovered ids pool containing all ids
    createRecoveredIdPool();
    
    //create a new instance and add recovered id  
    ActionItems items = new ActionItems();
    installCluster(items);
    
    // After installCluster the cluster must exist; if it already had instances, installing was
    // skipped and its existing first instance is the target.
    DbInstance clusterInstance = getCluster(true).getInstances(false).getFirst();
    
    //assign app tiers to the cluster instance
    assignAppTiers(clusterInstance);
    
    //copy registry
    copyRegistry(clusterInstance);

    //uninstall old instances
    uninstallInstances(items);
    
    return items;
  }

  private void uninstallInstances(ActionItems items) throws PssInternalException
  {
    //remove all other instances
    for (DbInstance dbInstance : m_instances)
    {
      uninstallInstance(items, dbInstance);
    }
  }

  /**
   * Builds the process from the instance's current parameters without calling loadParameters
   * (unlike getParameters), switches it to uninstall with historical data hidden, runs it and
   * collects its action items.
   */
  private void uninstallInstance(ActionItems items, DbInstance instance) throws PssInternalException
  {
    String adminUserId = Users.loadUserByName("admin", true).getKey();
    SetupProcess process = SetupProcessAppTier.produce(instance, adminUserId);

    //update parameters
    SetupParameters parameters = process.getParameters();
    parameters.setParameter("setup-mode", FactorySetupMode.UNINSTALL);
    parameters.setParameter("show-historical-data", false);
    
    //uninstall instance
    process = SetupProcess.produceAndRun(parameters, null, adminUserId, false);
    items.add(process.getActionItems());
  }

  private void copyRegistry(DbInstance clusterInstance) throws PssInternalException
  {
    // Only the first source instance's registry settings are carried over.
    RegistrySettings settings = new RegistrySettings(m_instances.getFirst());
    settings.saveToRegistry(clusterInstance);
  }

  private void assignAppTiers(DbInstance clusterInstance) throws PssInternalException
  {
    DbAppTiers apptiers = m_instances.getFirst().getAppTiers().getApptiers();
    for (DbAppTier dbAppTier : apptiers)
    {
      // Each app tier of the first source instance gets its own link to the cluster instance.
      new EntityInstanceAppTier(clusterInstance, dbAppTier).add();
    }
  }

  private void createRecoveredIdPool() throws PssInternalException
  {
    // The pool is keyed by cluster name, the first instance's technology code and the proxy.
    // loadExisting keeps earlier saved entries before this join's instances are added, and
    // ClusterInstance later draws ids from the saved pool.
    ClusterRecoveredIdsPool pool = new ClusterRecoveredIdsPool(m_clusterName, m_instances.getFirst().getTechnology().getTechnologyCode(), m_dbProxy);
    pool.loadExisting();
    boolean realNames = isUsingRealNames();
    for (DbInstance dbInstance : m_instances)
    {
      if (realNames)
      {
        pool.addInstance(dbInstance, getInstanceRealName(dbInstance));
      }
      else
      {
        pool.addInstance(dbInstance);
      }
    }
    pool.save();
  }

  private DbCluster getCluster(boolean mandatory) throws PssInternalException
  {
    return DbCluster.loadByProxyTechnologyAndName(m_dbProxy, m_instances.getFirst().getTechnology(), m_clusterName, mandatory);
  }

  private void installCluster(ActionItems items) throws PssInternalException
  {
    DbCluster dbCluster = getCluster(false);
    // A cluster record with no instances does not count as installed and is installed here.
    if ((null != dbCluster) && (dbCluster.getInstances(false).size() > 0))
    {
      //cluster already exist
      return;
    }
    
    //install cluster
    String adminUserId = Users.loadUserByName("admin", true).getKey();
    SetupParameters parameters = getParameters(adminUserId);

    SetupProcess process = SetupProcess.produceAndRun(parameters, null, adminUserId, false);
    items.add(process.getActionItems());
  }

  /**
   * Starts from the first source instance's full parameters, drops its own instance and cluster
   * names and marks the setup as a cluster join, using the cluster name as the instance
   * identifier.
   */
  private SetupParameters getParameters(String adminUserId) throws PssInternalException
  {
    SetupProcessAppTier process = SetupProcessAppTier.produce(m_instances.getFirst(), adminUserId);
    process.loadParameters(LoadPasswords.FULL, true);
    SetupParameters parameters = process.getParameters();

    //remove unneeded parameters
    parameters.removeParameter("instance-name");
    parameters.removeParameter("cluster-name");
    
    //set certain parameters
    parameters.setParameter("setup-mode", FactorySetupMode.INSTALL);
    parameters.setParameter("is-cluster", true);
    parameters.setParameter("cluster-join", true);
    parameters.setParameter("instance-identifier", m_clusterName);
    
    
    return parameters;
  }

  /**
   * Checks run in this order and stop at the first InfraException. Type is verified before real
   * names, which lets isUsingRealNames inspect only the first instance.
   */
  private void sanityCheck() throws PssInternalException
  {
    //verify all servers have the main server version
    checkServersVersions();
    
    //verify root folders are identical under all servers
    checkServersFolder();
    
    //verify all instances are of the same technology
    checkInstancesTechnology();
    
    //verify all instances are standalone
    checkInstancesStandalone();
    
    //verify all instances are of the same type, and web instances of the same application
    checkInstancesTypeAndApplication();
    
    //verify real instance name exists
    checkInstanceRealName();
  }

  private void checkInstanceRealName() throws PssInternalException
  {
    if (!isUsingRealNames())
    {
      return;
    }
    
    //verify real names
    for (DbInstance dbInstance : m_instances)
    {
      // The value is discarded; reading it makes a missing real name fail with error 17730 before
      // anything is installed.
      getInstanceRealName(dbInstance);
    }
  }

  private String getInstanceRealName(DbInstance dbInstance) throws PssInternalException
  {
    String registryPath = getInstanceRealNameRegistryPath(dbInstance);
    String name;
    try
    {
      name = QuickRegistry.getValue(registryPath, m_dbProxy);
    }
    catch (Exception e)
    {
      InfraException infraException = new InfraException(e, "cannot get real name");
      infraException.setErrorNumber(17730);
      infraException.setParameter("instance-name", dbInstance.getName());
      infraException.setParameter("server-name", dbInstance.getServer().getName());
      throw infraException;
    }
    return name;
  }

  /**
   * Example: web instance "web1" on server "srv1" gives
   * "/registry/instances/www/srv1/web1/settings/real-instance-name"; any non-web technology uses
   * "j2ee" in place of "www".
   */
  public static String getInstanceRealNameRegistryPath(DbInstance dbInstance) throws PssInternalException
  {
    //real name is kept per technology, server and instance name
    String registryPath = "/registry/instances/" +  
                          getInstancesRegistryTechnology(dbInstance) + "/" +
                          dbInstance.getServer().getName() + "/" +
                          dbInstance.getName() + "/settings/real-instance-name";
    return registryPath;
  }

  private static String getInstancesRegistryTechnology(DbInstance dbInstance) throws PssInternalException
  {
    if (RegisteredProductWeb.TECHNOLOGY_WEB.equals(dbInstance.getTechnology().getCode()))
    {
      return "www";
    }
    return "j2ee";
  }

  /**
   * Upgrade mode always disables real names and web always enables them; for J2EE the vendor
   * produced from the first instance's type decides.
   */
  private boolean isUsingRealNames() throws PssInternalException
  {
    if (m_upgradeMode)
    {
      return false;
    }
    //we need to check only one as all instances MUST have the same type
    DbInstance first = m_instances.getFirst();
    if (RegisteredProductWeb.TECHNOLOGY_WEB.equals(first.getTechnology().getCode()))
    {
      //web instance
      return true;
    }
    
    //j2ee instance
    String type = getInstanceType(first);
    J2eeVendor vendor = new FactoryJ2eeVendor().produceByType(type);
    return vendor.isClusterUniqueIdentifiers();
  }

  /**
   * Each instance must be web or J2EE (error 17718), and every one must have the same technology
   * object as the first (error 17716).
   */
  private void checkInstancesTechnology() throws PssInternalException
  {
    DbInstance first = null;
    for (DbInstance dbInstance : m_instances)
    {
      //check supported technology
      if ((!RegisteredProductWeb.TECHNOLOGY_WEB.equals(dbInstance.getTechnology().getCode())) &&
          (!RegisteredProductJ2ee.TECHNOLOGY_J2EE.equals(dbInstance.getTechnology().getCode())))
      {
        InfraException e = new InfraException(17718, "technology not supported");
        e.setParameter("technology", dbInstance.getTechnology().getCode());
        throw e;
      }
      
      if (null == first)
      {
        first = dbInstance;
        continue;
      }

      if (!first.getTechnology().equals(dbInstance.getTechnology()))
      {
        InfraException e = new InfraException(17716, "instances must have same technology");
        e.setParameter("instance1-name", first.getName());
        e.setParameter("server1-name", first.getServer().getName());
        e.setParameter("instance2-name", dbInstance.getName());
        e.setParameter("server2-name", dbInstance.getServer().getName());
        throw e;
      }
    }
  }

  private void checkInstancesStandalone() throws PssInternalException
  {
    for (DbInstance dbInstance : m_instances)
    {
      // An instance's current cluster must be of type STANDALONE; one already in a real cluster
      // fails with 17715.
      if (!ClusterType.STANDALONE.equals(dbInstance.getCluster().getType()))
      {
        InfraException e = new InfraException(17715, "instance cannot be part of cluster");
        e.setParameter("instance-name", dbInstance.getName());
        e.setParameter("server-name", dbInstance.getServer().getName());
        throw e;
      }
    }
  }

  /**
   * Compares each later instance with the first, not with its neighbour: for A, B, C it checks A-B
   * and A-C. Applications are compared only for web instances.
   */
  private void checkInstancesTypeAndApplication() throws PssInternalException
  {
    DbInstance first = null;
    for (DbInstance dbInstance : m_instances)
    {
      if (null == first)
      {
        first = dbInstance;
        continue;
      }

      checkInstancesType(first, dbInstance);
      
      if (RegisteredProductWeb.TECHNOLOGY_WEB.equals(first.getTechnology().getCode()))
      {
        checkInstancesApplications(first, dbInstance);
      }
    }
  }

  private void checkInstancesApplications(DbInstance instance1, DbInstance instance2) throws PssInternalException
  {
    String application1 = getInstanceApplication(instance1);
    String application2 = getInstanceApplication(instance2);
    if (!application1.equals(application2))
    {
      InfraException e = new InfraException(17719, "instances must have same application");
      e.setParameter("instance1-name", instance1.getName());
      e.setParameter("server1-name", instance1.getServer().getName());
      e.setParameter("application1", application1);
      e.setParameter("instance2-name", instance2.getName());
      e.setParameter("server2-name", instance2.getServer().getName());
      e.setParameter("application2", application2);
      throw e;
    }
  }

  private String getInstanceApplication(DbInstance instance) throws PssInternalException
  {
    WebRegistry registry = new WebRegistry(instance);
    // Web instances keep their application under the general section of their web registry path.
    String path = registry.getPathGeneral(true) + "general/application";
    return QuickRegistry.getValue(path, m_dbProxy);
  }

  private void checkInstancesType(DbInstance instance1, DbInstance instance2) throws PssInternalException
  {
    String type1 = getInstanceType(instance1);
    String type2 = getInstanceType(instance2);
    if (!type1.equals(type2))
    {
      InfraException e = new InfraException(17717, "instances must have same type");
      e.setParameter("instance1-name", instance1.getName());
      e.setParameter("server1-name", instance1.getServer().getName());
      e.setParameter("type1", type1);
      e.setParameter("instance2-name", instance2.getName());
      e.setParameter("server2-name", instance2.getServer().getName());
      e.setParameter("type2", type2);
      throw e;
    }
  }

  private String getInstanceType(DbInstance instance) throws PssInternalException
  {
    String path = getInstanceTypeRegistryPath(instance);
    return QuickRegistry.getValue(path, m_dbProxy);
  }

  /**
   * Web instances read web-server-type from their web registry path; any other technology reads
   * app_server_vendor under the J2EE instance registry path.
   */
  private String getInstanceTypeRegistryPath(DbInstance instance) throws PssInternalException
  {
    if (RegisteredProductWeb.TECHNOLOGY_WEB.equals(instance.getTechnology().getCode()))
    {
      WebRegistry registry = new WebRegistry(instance);
      return registry.getPathGeneral(true) + "general/web-server-type";
    }
    
    String prefix = SetupProcessAppTierJ2ee.getInstanceRegistryPath(instance.getServer().getName(), instance.getName());
    return prefix + "app_server_vendor";
  }

  private void checkServersFolder() throws PssInternalException
  {
    DbServer first = null; 
    for (DbInstance dbInstance : m_instances)
    {
      DbServer currentServer = dbInstance.getServer();
      if (null == first)
      {
        first = currentServer;
        continue;
      }
      
      // Instances on the same server pass trivially; a differing folder fails with 17714 naming
      // both servers.
      if (first.getInstallationFolder().equals(currentServer.getInstallationFolder()))
      {
        continue;
      }
      
      InfraException e = new InfraException(17714, "servers must share same installation folder");
      e.setParameter("server1", first.getName());
      e.setParameter("server1-folder", first.getInstallationFolder());
      e.setParameter("server2", currentServer.getName());
      e.setParameter("server2-folder", currentServer.getInstallationFolder());
      throw e;
    }
  }

  /**
   * Checks the proxy's installed focal server first, then each instance's server, against the main
   * server version.
   */
  private void checkServersVersions() throws PssInternalException
  {
    ServersVersions versions = new ServersVersions();
    UpdateVersion mainVersion = versions.getMainServerVersion();
    
    //verify proxy version
    DbServer proxy = RegisteredProductInfrastructure.TYPE_FOCAL.getInstalledDbServer(m_dbProxy);
    checkServerVersion(versions, mainVersion, proxy);
    
    //verify servers on which the instances are installed
    for (DbInstance dbInstance : m_instances)
    {
      checkServerVersion(versions, mainVersion, dbInstance.getServer());
    }
  }

  private void checkServerVersion(ServersVersions versions, UpdateVersion mainVersion, DbServer server) throws PssInternalException
  {
    UpdateVersion serverVersion = versions.getServerVersion(server);
    // Only an exact match passes; any other version, higher or lower, throws 17713.
    if (serverVersion.equals(mainVersion))
    {
      return;
    }
    
    InfraException e = new InfraException(17713, "server version too low");
    e.setParameter("server", server.getName());
    e.setParameter("server-version", serverVersion.toString());
    e.setParameter("main-version", mainVersion.toString());
    throw e;
  }
  
  private void loadInstances() throws PssInternalException
  {
    m_instances = new DbInstances();
    for (Integer idOnProxy : m_instancesIdsOnProxy)
    {
      // Each proxy id is translated to its main id under the DbInstance type name. The list order
      // is kept, so the first id given decides the "first instance" used throughout.
      DbProxyTranslatedId translatedId = DbProxyTranslatedId.loadByProxyAndProxyId(m_dbProxy, idOnProxy, DbInstance.class.getSimpleName(), true);
      DbInstance dbInstance = DbInstance.loadById(translatedId.getIdMain(), true);
      m_instances.add(dbInstance);
    }
  }
}
