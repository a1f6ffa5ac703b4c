/*
 * Adds one more instance with a given name to an existing, non-standalone cluster on a given
 * server by cloning the setup parameters of an existing cluster member. install takes a
 * per-cluster lock and then a per-server lock, both handed out from static tables keyed by the
 * cluster and server objects, so installs on the same cluster or server run one at a time. Under
 * the locks it returns early if the instance already exists. Otherwise it checks the cluster,
 * picks an instance to clone, builds and runs a setup process, then removes the used id from the
 * recovered ids pool, copies the clone's action items as performed and runs the cluster's template
 * uninstall.
 */
package com.sydalia.infra.cluster.core.install;

import com.sydalia.infra.actionitem.core.ActionItem;
import com.sydalia.infra.actionitem.core.ActionItemOrigin;
import com.sydalia.infra.actionitem.core.ActionItems;
import com.sydalia.infra.cluster.core.instances.ClusterType;
import com.sydalia.infra.db.DbCluster;
import com.sydalia.infra.db.DbInstallation;
import com.sydalia.infra.db.DbInstance;
import com.sydalia.infra.db.DbInstances;
import com.sydalia.infra.db.DbServer;
import com.sydalia.infra.parameters.Parameters;
import com.sydalia.infra.renamemove.core.server.RenameServer;
import com.sydalia.infra.setup.SetupLogger;
import com.sydalia.infra.setup.core.collection.LoadPasswords;
import com.sydalia.infra.setup.core.parameter.SetupParameters;
import com.sydalia.infra.setup.core.process.SetupProcess;
import com.sydalia.infra.setup.core.process.SetupProcessAppTier;
import com.sydalia.infra.setup.core.types.TechnologyCode;
import com.sydalia.infra.setup.core.types.mode.FactorySetupMode;
import com.sydalia.shared.exception.InfraException;
import com.sydalia.shared.exception.PssInternalException;
import com.sydalia.shared.util.roles.core.Users;
import com.sydalia.shared.util.ui.UiLanguage;

import java.util.Hashtable;

public class ClusterInstance
{
  /**
   * Lock tables shared by every ClusterInstance; the class only ever adds entries, so a lock
   * object stays mapped to its server or cluster for the life of the class.
   */
  private static volatile Hashtable<DbServer, Object> m_lockerServers = new Hashtable<DbServer, Object>();
  private static volatile Hashtable<DbCluster, Object> m_lockerClusters = new Hashtable<DbCluster, Object>();

  private DbServer m_server;
  private String m_instanceName;
  private DbCluster m_cluster;
  
  public ClusterInstance(DbServer dbServer, TechnologyCode technology, String clusterName, String instanceName) throws PssInternalException
  {
    m_server = dbServer;
    m_instanceName = instanceName;
    // The cluster is resolved once here from the server's proxy, technology and name, and its
    // technology drives every later instance lookup.
    m_cluster = DbCluster.loadByProxyTechnologyAndName(m_server.getProxy(), technology, clusterName, true);
  }
  
  /**
   * Looks the instance up by this server, the cluster's technology and the instance name; with
   * mandatory false a missing instance yields null, which installLockedServer treats as "not
   * installed yet".
   */
  public Integer getId(boolean mandatory) throws PssInternalException
  {
    DbInstance dbInstance = DbInstance.loadByServerTechnologyAndName(m_server, m_cluster.getTechnology(), m_instanceName, false, mandatory);
    if (null == dbInstance)
    {
      return null;
    }
    return dbInstance.getId();
  }
  
  public Integer install(Parameters override) throws PssInternalException
  {
    //lock the cluster
    Object lockerCluster = ClusterInstance.getLockerCluster(m_cluster);
    // The cluster lock is always taken before the server lock; other code taking both must keep
    // this order to avoid a deadlock between two installs.
    synchronized (lockerCluster)
    {
      return installLockedCluster(override);
    }
  }
  
  private Integer installLockedCluster(Parameters override) throws PssInternalException
  {
    Object lockerServer = ClusterInstance.getLockerServer(m_server);
    synchronized (lockerServer)
    {
      installLockedServer(override);
      // Returns the id whether the instance was just installed or already existed.
      return getId(true);
    }
  }

  /**
   * Takes every action item of the cloned instance and recreates it for the new instance with
   * origin INSTALL, bound to the installation of the same product and type on the new instance's
   * server, then marks it performed by the admin user.
   */
  private void copyActionItems(DbInstance fromInstance) throws PssInternalException
  {
    DbInstance toInstance = DbInstance.loadById(getId(true), true);
    SetupLogger.trace("copying action items from " + fromInstance.getNiceDescription() + " to " + toInstance.getNiceDescription());
    ActionItems items = ActionItems.getAllItems();
    items = items.filter(fromInstance);
    for (ActionItem existingItem : items.getItems())
    {
      //get corresponding installation for instance
      DbInstallation fromInstallation = existingItem.getDbActionItem().getInstallation();
      DbInstallation toInstallation = DbInstallation.loadByServerProductAndType(toInstance.getServer(), fromInstallation.getProduct(), fromInstallation.getType(), false, true);
      ActionItem newItem = new ActionItem(toInstallation, toInstance, ActionItemOrigin.INSTALL, null, existingItem.getResource(), existingItem.getSetupParameters());
      newItem.add();

      //set it as performed
      String adminUserId = Users.loadUserByName("admin", true).getKey();
      newItem.performed(true, adminUserId, null, UiLanguage.DEFAULT, false);
    }
  }
  
  private void installLockedServer(Parameters override) throws PssInternalException
  {
    // Makes install idempotent: a repeat call for an existing name skips setup and install just
    // returns the existing id.
    if (null != getId(false))
    {
      //already installed
      return;
    }
    
    //sanity test
    sanityTests();
    DbInstance cloned = getInstanceToClone();
    
    String adminUserId = Users.loadUserByName("admin", true).getKey();
    
    SetupParameters parameters = getParameters(cloned, adminUserId);
    // Caller overrides are applied last, on top of the cloned and adjusted parameters.
    parameters.setParameters(override);

    try
    {
      // The finally block records completion even when the setup run throws; the pool, action item
      // and template steps below run only after a successful run.
      ClustersInstallations.updateStart(m_cluster, m_server);
      SetupProcess.produceAndRun(parameters, null, adminUserId, false);
    }
    finally
    {
      ClustersInstallations.updateComplete(m_cluster, m_server);
    }
    
    ClusterRecoveredIdsPool.removeId(parameters, m_cluster, m_instanceName);
    copyActionItems(cloned);
    TemplateUninstall templateUninstall = new TemplateUninstall(m_cluster);
    templateUninstall.uninstall();
  }

  /**
   * Runs three checks in order, each throwing an InfraException with its own error number: the
   * cluster is not standalone, it has at least one instance, and the first instance's server sits
   * on the same proxy as the target server.
   */
  private void sanityTests() throws PssInternalException
  {
    //verify that cluster is real cluster
    if (ClusterType.STANDALONE.equals(m_cluster.getType()))
    {
      InfraException e = new InfraException(null, "not real cluster");
      e.setErrorNumber(17573);
      e.setParameter("instance-name", m_instanceName);
      e.setParameter("cluster-name", m_cluster.getName());
      throw e;
    }
    
    //verify cluster is not empty
    DbInstances dbInstances = m_cluster.getInstances(false);
    if (0 == dbInstances.size())
    {
      InfraException e = new InfraException(null, "cluster is empty");
      e.setErrorNumber(17567);
      e.setParameter("instance-name", m_instanceName);
      e.setParameter("cluster-name", m_cluster.getName());
      throw e;
    }

    //verify the server belongs to the same node as the first instance
    DbInstance firstInstance = dbInstances.getFirst();
    if (!firstInstance.getServer().getProxy().equals(m_server.getProxy()))
    {
      InfraException e = new InfraException(null, "wrong node"); 
      e.setErrorNumber(17568);
      e.setParameter("instance-name", m_instanceName);
      e.setParameter("cluster-name", m_cluster.getName());
      e.setParameter("instance-node", m_server.getProxy().getAlias());
      e.setParameter("cluster-node", firstInstance.getServer().getProxy().getAlias());
      throw e;
    }
  }

  /**
   * Loads the clone's full parameters including passwords, marks them as another instance of the
   * cluster in install mode, rewrites server references from the clone's server name to the
   * target's, and takes the instance identifier from the recovered ids pool.
   */
  private SetupParameters getParameters(DbInstance cloned, String adminUserId) throws PssInternalException
  {
    SetupProcessAppTier process = SetupProcessAppTier.produce(cloned, adminUserId);
    process.loadParameters(LoadPasswords.FULL, true);
    SetupParameters parameters = process.getParameters();
    
    //set basic parameters
    parameters.setParameter("instance-name", m_instanceName);
    parameters.setParameter("cluster-another-instance", true);
    parameters.setParameter("setup-mode", FactorySetupMode.INSTALL);
    
    //change cloned server name to our server name
    RenameServer.updateServerParameters(parameters, cloned.getServer().getName(), m_server.getName());
    
    //set automatic client machine
    TemplateUninstall.setAutomaticClientMachine(parameters);
  
    //set the instance identifier from the recovered ids pool
    ClusterRecoveredIdsPool.updateParameters(parameters, m_cluster, m_instanceName);
    
    return parameters;
  }

  /**
   * Being static synchronized makes the check-then-put atomic, so two threads asking for the same
   * cluster get the same lock object.
   */
  public static synchronized Object getLockerCluster(DbCluster cluster) throws PssInternalException
  {
    Object lock = ClusterInstance.m_lockerClusters.get(cluster);
    if (null == lock)
    {
      lock = new Object();
      m_lockerClusters.put(cluster, lock);
    }
    return lock;
  }
  
  /**
   * Same atomic check-then-put as getLockerCluster, keyed by server.
   */
  public static synchronized Object getLockerServer(DbServer server) throws PssInternalException
  {
    Object lock = ClusterInstance.m_lockerServers.get(server);
    if (null == lock)
    {
      lock = new Object();
      m_lockerServers.put(server, lock);
    }
    return lock;
  }

  /**
   * Returns the first instance not named "<cluster>_TEMPLATE": for cluster "APP" with instances
   * APP_TEMPLATE, APP1 it returns APP1. If only the template exists it returns the template, and
   * for an empty cluster it returns null, which sanityTests rules out beforehand.
   */
  private DbInstance getInstanceToClone() throws PssInternalException
  {
    DbInstance lastInstance = null;
    String templateName = m_cluster.getName() + "_TEMPLATE";
    for (DbInstance dbInstance : m_cluster.getInstances(false))
    {
      lastInstance = dbInstance;
      if (dbInstance.getName().equals(templateName))
      {
        continue;
      }
      return dbInstance;
    }
    return lastInstance;
  }
}
