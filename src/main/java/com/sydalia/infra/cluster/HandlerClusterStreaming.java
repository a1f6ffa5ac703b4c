/*
 * Registers the two cluster listing requests, instances per database and cluster servers, on a
 * ProgressHandler subclass that reports streaming mode.
 */
package com.sydalia.infra.cluster;

import com.sydalia.infra.cluster.requests.instances.RequestGetInstancesPerDatabase;
import com.sydalia.infra.cluster.requests.servers.RequestGetClusterServers;
import com.sydalia.shared.exception.PssInternalException;
import com.sydalia.shared.util.requests.progress.ProgressHandler;

public class HandlerClusterStreaming extends ProgressHandler {
	public static final String SERVICE_ID = "in-cluster-streaming";

	public HandlerClusterStreaming() throws PssInternalException {
	}

	/*
	 * The requests of this handler are answered in streaming mode.
	 */
	@Override
	public boolean isStreamingMode() {
		// The flag covers the whole handler, not single requests, so any request type added to the
		// table below is answered in streaming mode too.
		return true;
	}
	
	@Override
	protected void fillRequestsTable() throws PssInternalException {
		addRequestType("get-instances-per-database",RequestGetInstancesPerDatabase.class);
		addRequestType("get-cluster-servers",RequestGetClusterServers.class);
	}
}
