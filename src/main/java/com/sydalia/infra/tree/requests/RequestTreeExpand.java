/*
 * Expands the node's children and prints them. The refresh node id is passed on, and it stays null
 * unless handleRefresh has set it during this request.
 */
package com.sydalia.infra.tree.requests;

import com.sydalia.infra.tree.core.TreeNode;
import com.sydalia.shared.exception.PssInternalException;

import java.io.PrintStream;

import org.jdom.Element;

/**
 * Get the sub tree of selected node
 */
public class RequestTreeExpand extends RequestTree {

	public static final String REQUEST_TYPE = "tree-expand";

	@Override
	public void doWork(Element request, PrintStream out, TreeNode node)
			throws PssInternalException {
		node.expandChildren();
		node.printTreeChildren(out, this.getNodeIdToRefresh());
	}
}
