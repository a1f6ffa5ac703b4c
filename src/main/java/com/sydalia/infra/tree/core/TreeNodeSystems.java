package com.sydalia.infra.tree.core;

import com.sydalia.shared.exception.PssInternalException;

import java.util.LinkedList;

/**
 * Builds a sub-tree by systems binding
 * 
 * <br>First level:
 * <ul>
 * <li>System Name #1</li>
 * <li>System Name #2</li>
 * <li>...</li>
 * </ul> 
 * 
 */

public class TreeNodeSystems extends TreeNode
{
	/**
	 * Sole constructor
	 * 
	 * @param nodeId - id of the node. Must be unique to all other nodes
	 * @param nodeName  - displayed name of the node
	 * @param isCluster
	 * 
	 * @param root - a pointer to the root of the tree
	 * 
	 * @see TreeNode#TreeNode(String, String, boolean, TreeNodeRoot)
	 */
	public TreeNodeSystems(String nodeId, String nodeName, boolean isCluster, TreeNodeRoot root)
	{ 
		// Icon "181" is also returned by getIcon; change both together.
		super(nodeId, nodeName, "181", isCluster, root, false);
	}
	
	/**
	 * Returns the systems name of a given instance
	 * 
	 * @param treeObject - an instance to match to this node
	 * @return the instance's proxy name
	 * 
	 * @see TreeNode#getTreeInstanceEntityValues(InterfaceTreeObject)
	 * @see TreeNodeSystems#getTreeInstanceEntityKeys()
	 */
	@Override
	public LinkedList<String> getTreeInstanceEntityValues(InterfaceTreeObject treeObject) throws PssInternalException
	{
		LinkedList<String> systems = new LinkedList<String>();
		
		// Systems are grouped by proxy name, one per instance, so each instance appears under one
		// system node.
		systems.add(treeObject.getProxyName());
		
		return systems;
	}

	/**
	 * Sets the filter of the new node to be the system's name
	 * 
	 * @param newNode - the node to filter  
	 * @param filderValue - filter
	 * 
	 * @see TreeNode#setNewNodeFilter(TreeNode, String)
	 */
	@Override
	public void setNewNodeFilter(TreeNode newNode, String filderValue)
	{
		// The child's filter is the proxy name it groups by.
		newNode.setInstanceProxyName(filderValue);
	}
	
	@Override
	public String getIcon()
	{
		return "181";
	}
}
