/*
 * Gathers the node's objects into a new TreeObjectsGeneral and prints them as the filter list for
 * that node. The print happens inside the rowset element that RequestTree writes around doWork.
 */
package com.sydalia.infra.tree.requests;

import com.sydalia.infra.tree.core.TreeNode;
import com.sydalia.infra.tree.core.TreeObjectsGeneral;
import com.sydalia.shared.exception.PssInternalException;

import java.io.PrintStream;

import org.jdom.Element;

/**
 * Print the filter items of a specified node.
 */
public class RequestTreeFilterColumn extends RequestTree {

	public static final String REQUEST_TYPE = "get-tree-filter-list";

	@Override
	public void doWork(Element request, PrintStream out, TreeNode node) throws PssInternalException {
		TreeObjectsGeneral filter = new TreeObjectsGeneral();
		filter.addAll(node.getObjects());
		filter.print(request, out);
	}
}
