/*
 * Groups instances that share a CLUSTER_ID additional parameter into one tree node. The
 * constructor copies id, name, proxy and technology from one instance. addInstance then collects
 * instances and merges their environment links, keeping one link per environment and app tier id
 * pair. getParameters flattens the collected state into display parameters, and hasActionItems
 * asks the database once and keeps the answer.
 */
package com.sydalia.infra.tree.core;

import com.sydalia.infra.cluster.core.CalculationData;
import com.sydalia.infra.cluster.core.servers.ClusterServers;
import com.sydalia.infra.db.DbCluster;
import com.sydalia.infra.parameters.Parameters;
import com.sydalia.shared.exception.PssInternalException;
import com.sydalia.shared.util.ui.UiLanguage;

import java.util.LinkedHashSet;

/**
 * A cluster in the tree: the instances that share one CLUSTER_ID, with the environment links and
 * app tiers of all of them.
 */
public class I3Cluster implements InterfaceTreeObject
{
  public static final String CLUSTER_ID = "CLUSTER_ID";
  public static final String CLUSTER_NAME = "CLUSTER_NAME";

  private int m_id;
  private String m_name;
  private String m_proxyName;
  private String m_technologyCode;
  private UiLanguage m_language;
  private CalculationData m_data;
  private I3Instances m_instances = new I3Instances();
  private EnvironmentsLinks m_environmentLinks = new EnvironmentsLinks();
  private Boolean m_hasActionItems = null;

  /**
   * The given instance is only read here, not added; the caller still has to pass it to
   * addInstance, or its name and links are missing from the cluster.
   */
  public I3Cluster(CalculationData data, I3Instance instance, UiLanguage language) throws PssInternalException
  {
    m_data = data;
    m_id = getKey(instance);
    m_name = instance.getAddtionalParameters().getParameterValue(CLUSTER_NAME, false);
    m_proxyName = instance.getProxyName();
    m_technologyCode = instance.getTechnologyCode();
    m_language = language;
  }

  /**
   * The cluster id of the instance (its CLUSTER_ID additional parameter).
   */
  public static int getKey(I3Instance instance) throws PssInternalException
  {
    // Integer.parseInt throws NumberFormatException, not PssInternalException, when the value is
    // null or not a whole number such as "12a".
    return Integer.parseInt(instance.getAddtionalParameters().getParameterValue(CLUSTER_ID, true));
  }

  public int getKey()
  {
    return m_id;
  }

  public void addInstance(I3Instance instance)
  {
    m_instances.add(instance);
    // The first link seen for an id pair is kept with its names, so call order decides what shows:
    // links (5,7), then (5,7),(5,8) from a later instance, leave (5,7),(5,8).
    for (EnvironmentLink link : instance.getEnvironmentLinks())
    {
      if (!containsLink(link))
      {
        m_environmentLinks.add(link);
      }
    }
  }

  private boolean containsLink(EnvironmentLink other)
  {
    for (EnvironmentLink link : m_environmentLinks)
    {
      if (same(link.getEnvironmentId(), other.getEnvironmentId()) && same(link.getAppTierId(), other.getAppTierId()))
      {
        return true;
      }
    }
    return false;
  }

  /**
   * Two null ids count as equal, so links without an app tier id in the same environment merge
   * into one.
   */
  private static boolean same(Integer first, Integer second)
  {
    return first == null ? second == null : first.equals(second);
  }

  public I3Instances getInstances()
  {
    return m_instances;
  }

  /**
   * True when the servers of the cluster have pending action items; computed once.
   */
  public boolean hasActionItems() throws PssInternalException
  {
    // Null means not computed yet, and after the first call the answer stays fixed for this object
    // even if action items change. A cluster id not found in the database gives false.
    if (m_hasActionItems == null)
    {
      DbCluster dbCluster = DbCluster.loadById(m_id, false);
      m_hasActionItems = (dbCluster != null) && new ClusterServers(dbCluster, m_data).hasActionItems();
    }
    return m_hasActionItems;
  }

  public EnvironmentsLinks getEnvironmentLinks()
  {
    return m_environmentLinks;
  }

  public String getProxyName()
  {
    return m_proxyName;
  }

  public String getTechnologyCode()
  {
    return m_technologyCode;
  }

  public Parameters getParameters(Object configuration) throws PssInternalException
  {
    Parameters parameters = new Parameters();
    parameters.setParameter(CLUSTER_ID, m_id);
    parameters.setParameter(CLUSTER_NAME, m_name);
    parameters.setParameter(I3Instance.TECHNOLOGY_CODE, m_technologyCode);
    parameters.setParameter(I3Instance.PROXY_NAME, m_proxyName);
    parameters.setParameter(I3Instance.ENVIRONMENT_LINKS, m_environmentLinks.getDisplayEnvironmentLinks());

    LinkedHashSet<String> names = new LinkedHashSet<String>();
    LinkedHashSet<String> appTiers = new LinkedHashSet<String>();
    // Both sets drop duplicates but keep first-seen order, so instances named a, a, b give "a, b";
    // links with a null app tier id add nothing to APPTIERS_IDS.
    for (I3Instance instance : m_instances)
    {
      names.add(instance.getInstanceName());
    }
    for (EnvironmentLink link : m_environmentLinks)
    {
      if (link.getAppTierId() != null)
      {
        appTiers.add(link.getAppTierId().toString());
      }
    }
    parameters.setParameter("INSTANCES", String.join(", ", names));
    parameters.setParameter("APPTIERS_IDS", String.join(", ", appTiers));
    return parameters;
  }

  public String toString()
  {
    return m_technologyCode + " cluster " + m_id + ":" + m_name;
  }
}
