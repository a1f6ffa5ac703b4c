/*
 * Top-level cluster node that groups the root's instances carrying a non-empty CLUSTER_NAME
 * parameter into I3Cluster objects, and uses those clusters as its objects. Its expand and print
 * methods also drive the root node, passing a flag so the call between the two is not repeated.
 */
package com.sydalia.infra.tree.core;

import com.sydalia.infra.cluster.core.CalculationData;
import com.sydalia.infra.parameters.Parameters;
import com.sydalia.shared.exception.PssInternalException;
import com.sydalia.shared.util.string.EnhancedString;
import com.sydalia.shared.util.ui.UiMessageConstants;

import java.io.PrintStream;
import java.util.Collection;
import java.util.HashMap;

public class TreeNodeClustersRoot extends TreeNodeCategories
{
  public static final String NODE_ID = "2";
  /**
   * Clusters keyed by I3Cluster.getKey, so instances with the same key share one cluster.
   */
  private HashMap<Integer, I3Cluster> m_allClusters = new HashMap<Integer, I3Cluster>();
  public TreeNodeClustersRoot(TreeNodeRoot root) throws PssInternalException
  {
    super(Integer.toString(root.getIncrementNodeId()),
          new UiMessageConstants(root.getLanguage()).getConstantSafe("ALL_CLUSTERS_NODE"),
          "180",
          true, 
          root,
          true);
   
    getRoot().addIdToNodeMapping(this);
    createClusters(root);
    getObjects().addAll(m_allClusters.values());
  }
  
  private void createClusters(TreeNodeRoot root) throws PssInternalException
  {
    // One CalculationData is created per build and shared by every cluster made in it.
    CalculationData data = new CalculationData();
    
    for (I3Instance instance:root.getInstances())
    {
      Parameters parameters = instance.getAddtionalParameters();
      if (parameters == null)
        continue;
      
      String clusterName = parameters.getParameterValue("CLUSTER_NAME", false);
      // Instances with no additional parameters, or with a null or empty cluster name, stay out of
      // all clusters.
      if (new EnhancedString(clusterName).isEmptyOrNull())
      {
        continue;
      }
      
      addCluster(data, instance);
    }
    
  }
  
  private void addCluster(CalculationData data, I3Instance instance) throws PssInternalException
  {
    // The first instance with a key creates the cluster and is also added to it; later ones are
    // only added.
    int key = I3Cluster.getKey(instance);
    I3Cluster cluster = m_allClusters.get(key);
    
    if (cluster == null)
    {
       cluster = new I3Cluster(data, instance, getRoot().getLanguage());
       cluster.addInstance(instance);
  
       m_allClusters.put(cluster.getKey(), cluster);
    }
    else
    {
       cluster.addInstance(instance);
    }
  }


  @Override
  public void expandChildren() throws PssInternalException
  {
    expandChildren(false);
  }
  
  public void expandChildren(boolean invokedFromRoot) throws PssInternalException
  {
    super.expandChildren();
    
    // When called directly, the root is expanded too and is told with true that the call comes
    // from here.
    if (!invokedFromRoot)
    {
      TreeNodeRoot root = getRoot(); 
      root.expandChildren(true);
    }    
  }  

  
  //****************************************************************************/
  public void printTreeChildren (PrintStream output, String nodeIdToRefresh, boolean invokedFromRoot) throws PssInternalException
  {
    // The root's rows are written before this node's own row and its capped children; with
    // invokedFromRoot true only this node's part is printed.
    if (!invokedFromRoot)
    {
      TreeNodeRoot root = getRoot(); 
      root.printTreeChildren(output, nodeIdToRefresh, true);
    }
    printTreeNode(output, nodeIdToRefresh);
    super.printTreeChildren(output, nodeIdToRefresh);
  }
  
  //****************************************************************************/
  @Override
  public void printTreeChildren (PrintStream output, String nodeIdToRefresh) throws PssInternalException
  {
    printTreeChildren(output, nodeIdToRefresh, false);
  }
  
  

  public Collection<I3Cluster> getClusters()
  {
    return m_allClusters.values();
  }
}
