package com.sydalia.infra.tree.core;

import com.sydalia.shared.exception.PssInternalException;
import com.sydalia.shared.util.ui.UiMessageConstants;

import java.util.LinkedList;

/**
 * Inherits from {@link com.sydalia.infra.tree.core TreeNode}.<br>
 * This class builds a sub-tree by technology binding
 * 
 * <br>First level:
 * <ul>
 * <li>All technologies under specific repository</li>
 * </ul> 
 * 
 */

public class TreeNodeTechnologies extends TreeNode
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
	public TreeNodeTechnologies(String nodeId, String nodeName, boolean isCluster, TreeNodeRoot root)
	{
		// Icon "183" is also returned by getIcon; change both together.
		super(nodeId, nodeName, "183" , isCluster, root , false);		
	}

	/**
	 * Returns the technology code of a given instance
	 * 
	 * @param treeObject - an instance to match to this node
	 * @return the instance's technology code
	 * 
	 * @see TreeNode#getTreeInstanceEntityValues(InterfaceTreeObject)
	 * @see TreeNodeLocations#getTreeInstanceEntityKeys()
	 */
	@Override
	public LinkedList<String> getTreeInstanceEntityValues(InterfaceTreeObject treeObject) throws PssInternalException
	{
		LinkedList<String> technologies = new LinkedList<String>();
	
		// One technology code per instance, so each instance appears under a single technology
		// node.
		technologies.add(treeObject.getTechnologyCode());
		
		return technologies;
	}

	/**
	 * Sets the filter of the new node to be the technology code of the instance
	 * 
	 * @param newNode - the node to filter  
	 * @param filterValue - filter
	 * 
	 * @see TreeNode#setNewNodeFilter(TreeNode, String)
	 */ 
	@Override
	public void setNewNodeFilter(TreeNode newNode, String filterValue)
	{
		// The display name comes from the message key "tech_" plus the code, and the raw code is
		// kept as the filter. A code "X" looks up "tech_X".
		newNode.setNodeName(new UiMessageConstants(getRoot().getLanguage()).getConstantSafe("tech_" + filterValue));
		newNode.setTechnologyCode(filterValue);
	}

	@Override
	public String getIcon()
	{
		return "183";
	}
	
}
