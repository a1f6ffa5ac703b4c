/*
 * Prints the given node's instances by collecting its objects into a new TreeObjectsGeneral. The
 * output is written inside the rowset element that RequestTree opens and closes around doWork.
 */
package com.sydalia.infra.tree.requests;

import com.sydalia.infra.tree.core.TreeNode;
import com.sydalia.infra.tree.core.TreeObjectsGeneral;
import com.sydalia.shared.exception.PssInternalException;

import java.io.PrintStream;

import org.jdom.Element;

/**
 * Print the the given node instances on the tree
 */
public class RequestTreeInstances extends RequestTree {

	public static final String REQUEST_TYPE = "get-instances";

	@Override
	public void doWork(Element request, PrintStream out, TreeNode node) throws PssInternalException {
		TreeObjectsGeneral filter = new TreeObjectsGeneral();
		filter.addAll(node.getObjects());
		filter.print(request, out);
	}

}
