/*
 * Builds the fixed category level of the tree: for each filter not yet set on this node it adds
 * one category child holding all of this node's objects. The children come in this order: systems,
 * servers, actives, technologies, environments. Base expandChildren creates value nodes as this
 * type, so expanding a value node offers categories only for the filters still open.
 */
package com.sydalia.infra.tree.core;

import com.sydalia.shared.exception.PssInternalException;
import com.sydalia.shared.util.ui.UiMessageConstants;

import java.util.LinkedList;

public class TreeNodeCategories extends TreeNode
{
  public TreeNodeCategories (String nodeId, String nodeName, String nodeIcon, boolean isCluster, TreeNodeRoot rootNode, boolean isTopLevel)
  {
    super(nodeId, nodeName, nodeIcon, isCluster, rootNode, isTopLevel);
  }

  @Override
  public void expandChildren() throws PssInternalException
  {
    clearChildrenNodes();
    
    // Each category is skipped once its filter is set. For example, a node whose environment is
    // "prod" gets no environments child.
    if (getInstanceProxyName() == null)
    {
      String nodeId = getNodeId() + "%%" + "SYSTEMS";
      String nodeName = new UiMessageConstants(getRoot().getLanguage()).getConstantSafe("NODES_NODE"); 
      TreeNodeSystems systems = new TreeNodeSystems(nodeId, nodeName, isCluster(), getRoot()); 
      addCategoryNewNode(systems);
    }
    
    // Servers and actives are offered only for non-cluster nodes.
    if (!isCluster())
    {
      if (getInstanceServerName() == null)
      {
        String nodeId = getNodeId() + "%%" + "SERVERS";
        String nodeName = new UiMessageConstants(getRoot().getLanguage()).getConstantSafe("SERVERS_NODE"); 
        TreeNodeServers servers = new TreeNodeServers(nodeId, nodeName, isCluster(), getRoot()); 
        addCategoryNewNode(servers);
      }

      if (getInstanceActiveName() == null)
      {
        String nodeId = getNodeId() + "%%" + "ACTIVES";
        String nodeName = new UiMessageConstants(getRoot().getLanguage()).getConstantSafe("ACTIVES_NODE"); 
        TreeNodeActives actives = new TreeNodeActives(nodeId, nodeName, isCluster(), getRoot()); 
        addCategoryNewNode(actives);
      }    
    }
    
    if (getTechnologyCode() == null)
    {
      String nodeId = getNodeId() + "%%" + "TECHNOLOGIES";
      String nodeName = new UiMessageConstants(getRoot().getLanguage()).getConstantSafe("TECHNOLOGIES_NODE"); 
      TreeNodeTechnologies technologies = new TreeNodeTechnologies(nodeId, nodeName, isCluster(), getRoot()); 
      addCategoryNewNode(technologies);
    }

    if (getEnvironmentName() == null)
    {
      String nodeId = getNodeId() + "%%" + "ENVIRONMENTS";
      String nodeName = new UiMessageConstants(getRoot().getLanguage()).getConstantSafe("ENVIRONMENTS_NODE"); 
      TreeNodeEnvironments environments = new TreeNodeEnvironments(nodeId, nodeName, isCluster(), getRoot()); 
      addCategoryNewNode(environments);
    }

  }
  
  
  //****************************************************************************/
  protected void addCategoryNewNode (TreeNode newNode)
  {
    newNode = createNewNode (newNode);
    // The category child gets every object of this node, unfiltered; the grouping happens when
    // that child is expanded. createNewNode has already copied the filters and set the parent and
    // root.
    newNode.getObjects().addAll(getObjects());
    connectNewNodeToCurrent(newNode);

  }

  
  //****************************************************************************/
  @Override
  public LinkedList <String> getTreeInstanceEntityValues (InterfaceTreeObject treeInstance)
  {
    // Categories nodes don't group objects by entity value
    return null;
  }

  //****************************************************************************/
  @Override
  public void setNewNodeFilter (TreeNode newNode, String filderValue)
  {
    // Categories nodes set no filter
  }
}
