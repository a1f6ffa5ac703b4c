/*
 * Registers ten cluster request types on the plain Handler base rather than on ProgressHandler.
 * They cover installing a cluster instance, reading cluster instance, name, environment and J2EE
 * configuration data, checking action items, getting and setting uninstall historical data, the
 * uninstall summary, and deleting a cluster.
 */
package com.sydalia.infra.cluster;

import com.sydalia.infra.cluster.requests.RequestClusterInstanceInstall;
import com.sydalia.infra.cluster.requests.RequestGetJ2eeConfig;
import com.sydalia.infra.cluster.requests.instances.RequestDeleteCluster;
import com.sydalia.infra.cluster.requests.servers.RequestCheckClusterActionItems;
import com.sydalia.infra.cluster.requests.servers.RequestClusterUninstallHistoricalDataGet;
import com.sydalia.infra.cluster.requests.servers.RequestClusterUninstallHistoricalDataSet;
import com.sydalia.infra.cluster.requests.servers.RequestClusterUninstallSummary;
import com.sydalia.infra.cluster.requests.servers.RequestGetClusterEnvironment;
import com.sydalia.infra.cluster.requests.servers.RequestGetClusterInstance;
import com.sydalia.infra.cluster.requests.servers.RequestGetClusterName;
import com.sydalia.shared.exception.PssInternalException;
import com.sydalia.shared.util.requests.Handler;

public class HandlerClusterSimple extends Handler {
	/**
	 * This id is distinct from in-cluster-progress and in-cluster-streaming, and a client reaches
	 * these ten requests only through it.
	 */
	public static final String SERVICE_ID = "in-cluster-simple";

	public HandlerClusterSimple() throws PssInternalException {
	}

	@Override
	protected void fillRequestsTable() throws PssInternalException {
		// delete-cluster is registered here, while cluster-uninstall and add-cluster belong to the
		// progress handler. Moving a request between handlers changes the service id clients must
		// call it on.
		addRequestType("cluster-instance-install", RequestClusterInstanceInstall.class);
		addRequestType("get-cluster-instance", RequestGetClusterInstance.class);
		addRequestType("j2ee-config", RequestGetJ2eeConfig.class);
		addRequestType("get-cluster-name", RequestGetClusterName.class);
		addRequestType("check-cluster-action-items", RequestCheckClusterActionItems.class);
		addRequestType("cluster-uninstall-get-historical-data", RequestClusterUninstallHistoricalDataGet.class);
		addRequestType("cluster-uninstall-set-historical-data", RequestClusterUninstallHistoricalDataSet.class);
		addRequestType("get-cluster-uninstall-summary",RequestClusterUninstallSummary.class);
		addRequestType("delete-cluster", RequestDeleteCluster.class);
		addRequestType("get-cluster-environment", RequestGetClusterEnvironment.class);
		
		
	}
}
