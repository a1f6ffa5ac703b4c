package com.sydalia.infra.tree.core;

import java.util.LinkedList;

/**
 * Builds a sub-tree by server binding
 * 
 * <br>First level:
 * <ul>
 * <li>Server #1</li>
 * <li>Server #2</li>
 * <li>...</li>
 * </ul> 
 * 
 */

public class TreeNodeServers extends TreeNode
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
	public TreeNodeServers(String nodeId, String nodeName, boolean isCluster, TreeNodeRoot root)
	{
		// Icon "182" is also returned by getIcon; change both together.
		super(nodeId, nodeName, "182", isCluster, root, false);
	}

	/**
	 * Returns the server name of a given instance
	 * 
	 * @param treeObject - an instance to match to this node
	 * @return the instance's server name
	 * 
	 * @see TreeNode#getTreeInstanceEntityValues(InterfaceTreeObject)
	 * @see TreeNodeServers#getTreeInstanceEntityKeys()
	 */
	@Override
	public LinkedList<String> getTreeInstanceEntityValues(InterfaceTreeObject treeObject)
	{
		// Assumes every tree object here is an I3Instance; any other type throws
		// ClassCastException.
		I3Instance treeInstance = (I3Instance)treeObject;
			
		LinkedList<String> servers = new LinkedList<String>();
		
		// Exactly one value per instance, so each instance falls under a single server node.
		servers.add(treeInstance.getInstanceServerName());
		
		return servers;
	}

	/**
	 * Sets the filter of the new node to be the server's name
	 * 
	 * @param newNode - the node to filter  
	 * @param filderValue - filter
	 * 
	 * @see TreeNode#setNewNodeFilter(TreeNode, String)
	 */
	@Override
	public void setNewNodeFilter(TreeNode newNode, String filderValue)
	{
		// The child's filter is the server name it groups by.
		newNode.setInstanceServerName(filderValue);
	}

	@Override
	public String getIcon()
	{
		return "182";
	}

}
