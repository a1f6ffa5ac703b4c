package com.sydalia.infra.dashboard.core;

import com.sydalia.infra.actionitem.core.ActionItems;
import com.sydalia.infra.agents.core.Agents;
import com.sydalia.infra.db.DbEnvironment;
import com.sydalia.infra.db.DbInstances;
import com.sydalia.infra.db.DbProxy;
import com.sydalia.infra.tree.core.I3Instance;
import com.sydalia.infra.tree.core.I3Instances;
import com.sydalia.infra.tree.core.TreeNodeRoot;
import com.sydalia.shared.exception.PssInternalException;
import com.sydalia.shared.util.roles.core.UserPermissionsManager;
import com.sydalia.shared.util.ui.UiLanguage;

/**
 * Dashboard main item to hold all GUI request data and the base calculation objects that
 * will be used by all dashboard items
 * 
 */
public class DashboardCalculation
{
  private UiLanguage            m_language;
  private UserPermissionsManager   m_user;
  private boolean               m_reportOnStoppedAgent;
  private boolean               m_reportOnNoLoad;
  private DbProxy               m_dbProxy;
  private DbEnvironment         m_dbEnvironment;
  private Agents                m_allAgents;
  private ActionItems           m_itemsPending;
  private InstanceCriticality   m_instanceCriticality;
  private IgnoredItems          m_ignored;
  private DbInstances           m_applicationInstances;
  private I3Instances           m_instances;

  /**
   * Constructor
   * 
   * @param language
   * @param user
   * @param reportOnStoppedAgent
   * @param reportOnNoLoad
   * @param dbProxy
   * @param dbEnvironment 
   * @throws PssInternalException
   */
  public DashboardCalculation(UiLanguage language,
                              UserPermissionsManager user,
                              boolean reportOnStoppedAgent,
                              boolean reportOnNoLoad,
                              DbProxy dbProxy,
                              DbEnvironment dbEnvironment)
      throws PssInternalException
  {
    m_language = language;
    m_user = user;
    m_reportOnStoppedAgent = reportOnStoppedAgent;
    m_reportOnNoLoad = reportOnNoLoad;
    m_dbProxy = dbProxy;
    m_dbEnvironment = dbEnvironment;
    // All shared data is loaded here, once per dashboard build, so every factory reads the same
    // snapshot.
    createItemsForPerformance();
  }

  /**
   * create all items where used more then once in different items
   */
  private void createItemsForPerformance()
      throws PssInternalException
  {
    m_allAgents = new Agents();
    m_allAgents.loadAll();
    m_itemsPending = ActionItems.getPendingItems();
    m_instanceCriticality = new InstanceCriticality();
    m_ignored = new IgnoredItems();
    // The environment is optional; when it is null, getApplicationInstances returns null and
    // callers must allow for that.
    if (m_dbEnvironment != null)
    {
      m_applicationInstances = m_dbEnvironment.getInstances(true);
    }
    // The instance tree is built with the fixed ADMINISTRATE_VIEW permission, independent of
    // m_user.
    m_instances = new I3Instances();
    m_instances.addAll(new TreeNodeRoot(Integer.toString(500), m_language, UserPermissionsManager.ADMINISTRATE_VIEW).getInstances());
  }

  /**
   * @return the ignored
   */
  public IgnoredItems getIgnored()
  {
    return m_ignored;
  }

  /**
   * @return the itemsPending
   */
  public ActionItems getPendingItems()
  {
    return m_itemsPending;
  }

  /**
   * @return the allAgents
   */
  public Agents getAgents()
  {
    return m_allAgents;
  }

  /**
   * @return the instanceCriticality
   */
  public InstanceCriticality getInstanceCriticality()
  {
    return m_instanceCriticality;
  }

  /**
   * @return the language
   */
  public UiLanguage getLanguage()
  {
    return m_language;
  }

  /**
   * @return the environment
   */
  public DbEnvironment getEnvironment()
  {
    return m_dbEnvironment;
  }

  /**
   * @return the proxy
   */
  public DbProxy getProxy()
  {
    return m_dbProxy;
  }

  /**
   * @return the user
   */
  public UserPermissionsManager getUser()
  {
    return m_user;
  }

  /**
   * @return the reportOnNoLoad
   */
  public boolean getReportNoLoad()
  {
    return m_reportOnNoLoad;
  }

  /**
   * @return the reportOnStoppedAgent
   */
  public boolean getReportStopped()
  {
    return m_reportOnStoppedAgent;
  }

  /**
   * @return the applicationInstances
   */
  public DbInstances getApplicationInstances()
  {
    return m_applicationInstances;
  }

  /**
   * @param instanceId
   * @return the instance by id
   */
  public I3Instance getInstance(int instanceId)
      throws PssInternalException
  {
    // Lookups read the tree loaded in the constructor, not fresh data.
    return m_instances.getInstanceById(instanceId);
  }
}
