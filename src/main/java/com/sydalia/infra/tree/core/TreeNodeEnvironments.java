/*
 * Groups tree objects by the environments they link to, one child per environment name, and sets
 * each child's environment filter to that name.
 */
package com.sydalia.infra.tree.core;

import com.sydalia.shared.exception.PssInternalException;

import java.util.LinkedList;

public class TreeNodeEnvironments extends TreeNode
{

  public TreeNodeEnvironments(String nodeId, String nodeName, boolean isCluster, TreeNodeRoot rootNode)
  {
    super(nodeId, nodeName, "184", isCluster, rootNode, false);
  }
  
  @Override
  public LinkedList<String> getTreeInstanceEntityValues(InterfaceTreeObject treeObject) throws PssInternalException
  {
    
    LinkedList<String> evnrionments= new LinkedList<String>();
    
    // An object linked to several environments appears under each one; an object with no links
    // appears under none.
    for (EnvironmentLink link: treeObject.getEnvironmentLinks())
    {
        evnrionments.add(link.getEnvironmentName());
    }
    
    return evnrionments;
  }
  
  @Override
  public void setNewNodeFilter(TreeNode newNode, String filderValue)
  {
    newNode.setEnvironmentName(filderValue);
  }
  
  @Override
  public String getIcon ()
  {
    return "184";
  }
}
