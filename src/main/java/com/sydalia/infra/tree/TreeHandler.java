/*
 * Registers the tree service's request types in the inherited Handler table, pairing each
 * REQUEST_TYPE constant with its handler class. It answers true for streaming mode, matching
 * RequestTree, whose requests write their result straight to an output stream.
 */
package com.sydalia.infra.tree;

import com.sydalia.infra.tree.requests.RequestClearCache;
import com.sydalia.infra.tree.requests.RequestTreeExpand;
import com.sydalia.infra.tree.requests.RequestTreeFilterColumn;
import com.sydalia.infra.tree.requests.RequestTreeInstances;
import com.sydalia.shared.exception.PssInternalException;
import com.sydalia.shared.util.requests.Handler;

/**
 * Maps each request name of the tree service to the class that handles it.
 */
public class TreeHandler extends Handler
{
	public static final String SERVICE_ID = "in-tree";

	public TreeHandler() throws PssInternalException
	{
		super();
	}

	@Override
	public boolean isStreamingMode()
	{
		return true;
	}

	/**
	 * Each request type string is bound to one class here, so a new tree request needs its own
	 * line.
	 */
	@Override
	protected void fillRequestsTable() throws PssInternalException
	{
		addRequestType(RequestTreeExpand.REQUEST_TYPE, RequestTreeExpand.class);
		addRequestType(RequestTreeInstances.REQUEST_TYPE, RequestTreeInstances.class);
		addRequestType(RequestTreeFilterColumn.REQUEST_TYPE, RequestTreeFilterColumn.class);
		addRequestType(RequestClearCache.REQUEST_TYPE, RequestClearCache.class);
	}
}
