/*
 * Groups I3Instance objects into at most two children by monitored state, labelled with localized
 * active or not-active text, and sets each child's active-name filter to that label.
 */
package com.sydalia.infra.tree.core;

import com.sydalia.shared.util.ui.UiMessageConstants;

import java.util.LinkedList;

public class TreeNodeActives extends TreeNode
{
  private static final String ICON_ID = "185";
  public TreeNodeActives(String nodeId, String nodeName, boolean isCluster, TreeNodeRoot rootNode)
  {
    super(nodeId, nodeName, ICON_ID, isCluster, rootNode, false);
  }
  
  @Override
  public LinkedList<String> getTreeInstanceEntityValues(InterfaceTreeObject treeInstance)
  {
    // The cast requires every object under this node to be an I3Instance; each instance yields
    // exactly one value.
    I3Instance instance = (I3Instance)treeInstance;
    LinkedList<String> actives = new LinkedList<String>();
    String activeText;
    
    if (instance.isMonitored())
      activeText =  new UiMessageConstants(getRoot().getLanguage()).getConstantSafe("ACTIVE_TEXT");
    else
      activeText =  new UiMessageConstants(getRoot().getLanguage()).getConstantSafe("NOT_ACTIVE_TEXT");
      
    actives.add(activeText);
    
    return actives;
  }
  
  @Override
  public void setNewNodeFilter(TreeNode newNode, String filderValue)
  {
    newNode.setInstanceActiveName(filderValue);
  }
  
  @Override
  public String getIcon ()
  {
    return ICON_ID;
  }
  
}
