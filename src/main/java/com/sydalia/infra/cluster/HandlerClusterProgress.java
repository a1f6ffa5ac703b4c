/*
 * Pairs six cluster request type names with the request classes that serve them: reading
 * databases, loading, editing and adding a cluster, updating a cluster server, and uninstalling.
 * The pairs go through the addRequestType table of the ProgressHandler base class.
 */
package com.sydalia.infra.cluster;

import com.sydalia.infra.cluster.requests.instances.RequestAddCluster;
import com.sydalia.infra.cluster.requests.instances.RequestEditCluster;
import com.sydalia.infra.cluster.requests.instances.RequestGetDatabases;
import com.sydalia.infra.cluster.requests.instances.RequestLoadCluster;
import com.sydalia.infra.cluster.requests.servers.RequestClusterUninstall;
import com.sydalia.infra.cluster.requests.servers.RequestUpdateClusterServer;
import com.sydalia.shared.exception.PssInternalException;
import com.sydalia.shared.util.requests.progress.ProgressHandler;

public class HandlerClusterProgress extends ProgressHandler {
	/**
	 * This service id differs from the simple and streaming cluster handlers' ids, so each request
	 * name is reached through the handler it is registered on.
	 */
	public static final String SERVICE_ID = "in-cluster-progress";

	public HandlerClusterProgress() throws PssInternalException {
	}

	@Override
	protected void fillRequestsTable() throws PssInternalException {
		// Each string is the request type a client sends, so renaming one changes the name callers
		// must use.
		addRequestType("get-databases", RequestGetDatabases.class);
		addRequestType("load-cluster", RequestLoadCluster.class);
		addRequestType("edit-cluster", RequestEditCluster.class);
		addRequestType("add-cluster", RequestAddCluster.class);
		addRequestType("update-cluster-server", RequestUpdateClusterServer.class);
		addRequestType("cluster-uninstall", RequestClusterUninstall.class);
		
	}
}
