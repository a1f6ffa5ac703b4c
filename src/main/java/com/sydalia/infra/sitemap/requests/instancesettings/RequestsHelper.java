/*
 * Turns a request into a single instance id for the instance-settings handlers. A CLUSTER_ID child
 * takes precedence and maps to the cluster's first instance; without it, the id is read through
 * I3Instance.
 */
package com.sydalia.infra.sitemap.requests.instancesettings;

import com.sydalia.infra.cluster.requests.servers.RequestGetClusterInstance;
import com.sydalia.infra.db.DbCluster;
import com.sydalia.infra.db.DbInstance;
import com.sydalia.infra.tree.core.I3Instance;
import com.sydalia.shared.exception.PssInternalException;

import org.jdom.Element;

public class RequestsHelper
{
	public static int getInstanceId(Element request) throws PssInternalException
	{
		int instanceId;
		Element cluster = request.getChild("CLUSTER_ID");
		if (cluster != null)
		{
			// A cluster is represented by its first instance
			int clusterId = Integer.parseInt(cluster.getText());
			DbCluster dbCluster = RequestGetClusterInstance.getClusterSafe(clusterId);
			DbInstance dbInstance = dbCluster.getInstances(true).getFirst();
			instanceId = dbInstance.getId();
		}
		else
		{
			instanceId = I3Instance.getInstanceId(request);
		}
		return instanceId;
	}
}
