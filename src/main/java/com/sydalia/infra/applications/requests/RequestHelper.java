package com.sydalia.infra.applications.requests;

import com.sydalia.infra.tree.core.TreeNodeRoot;
import com.sydalia.shared.exception.PssInternalException;
import com.sydalia.shared.util.requests.progress.GuiApi;

import org.jdom.Element;

/**
 * Shared steps of the application requests.
 */
public class RequestHelper {
	/**
	 * The instances tree kept in the request's session, built on first use.
	 */
	public static TreeNodeRoot getTreeNodeRoot(Element request) throws PssInternalException {
		return getTreeNodeRoot(request, false);
	}

	/**
	 * With reload the session's tree is dropped and built again, so it shows tiers and
	 * applications changed since it was built.
	 */
	public static TreeNodeRoot getTreeNodeRoot(Element request, boolean reload) throws PssInternalException {
		if (reload)
			GuiApi.getSession(request).removeSessionObject(TreeNodeRoot.class.getName());
		return TreeNodeRoot.load(request);
	}
}
