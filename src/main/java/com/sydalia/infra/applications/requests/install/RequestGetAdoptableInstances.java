/*
 * Streams, for one tier, the instances or clusters that could be added to it.
 * writeStreamingResult() reads the request, loads the tier and the session's instances tree, and
 * passes them to one of the two static filters. The filter's result prints itself to the output.
 * The filters can also be called directly with a tree and a tier.
 */
package com.sydalia.infra.applications.requests.install;

import com.sydalia.infra.applications.requests.RequestHelper;
import com.sydalia.infra.db.DbAppTier;
import com.sydalia.infra.tree.core.I3Cluster;
import com.sydalia.infra.tree.core.I3Instance;
import com.sydalia.infra.tree.core.I3Instances;
import com.sydalia.infra.tree.core.InterfaceTreeObject;
import com.sydalia.infra.tree.core.TreeNode;
import com.sydalia.infra.tree.core.TreeNodeClustersRoot;
import com.sydalia.infra.tree.core.TreeNodeRoot;
import com.sydalia.infra.tree.core.TreeObjects;
import com.sydalia.shared.exception.PssInternalException;
import com.sydalia.shared.util.requests.InterfaceRequestStreaming;
import com.sydalia.shared.util.xml.XmlUtility;

import java.io.InputStream;
import java.io.PrintStream;

import org.jdom.Element;

/**
 * Lists what can be adopted into a tier: the instances, or with "by-clusters" the clusters, of the
 * tier's technology on the tier's proxy that are not in the tier yet. Unmonitored instances are
 * listed only with "include-unmonitored".
 */
public class RequestGetAdoptableInstances implements InterfaceRequestStreaming {
	public static final String REQUEST_CODE = "get-adoptable-instances";

	@Override
	public void writeStreamingResult(Element request, PrintStream output) throws Throwable {
		int apptierId = XmlUtility.getChildTextMandatoryAsInt(request, "apptier-id");
		// Boolean.parseBoolean yields false when the element is absent or its text is anything but
		// "true" (ignoring case), so both flags default to off.
		boolean byClusters = Boolean.parseBoolean(request.getChildText("by-clusters"));
		boolean includeUnmonitored = Boolean.parseBoolean(request.getChildText("include-unmonitored"));

		DbAppTier dbAppTier = DbAppTier.loadById(apptierId, true);
		// The session's tree is used as built, without a reload.
		TreeNodeRoot nodeRoot = RequestHelper.getTreeNodeRoot(request);

		if (byClusters)
			getAdoptableClusters(nodeRoot, dbAppTier).print(request, output);
		else
			getAdoptableInstances(nodeRoot, dbAppTier, includeUnmonitored).print(request, output);
	}

	@Override
	public InputStream getReturnedStream() throws Throwable {
		// Nothing is returned here, because the result is already written to the output stream.
		return null;
	}

	public static I3Instances getAdoptableInstances(TreeNodeRoot nodeRoot, DbAppTier dbAppTier, boolean includeUnmonitored) throws PssInternalException {
		String technology = dbAppTier.getTechnologyCode().getCode();
		int proxyId = dbAppTier.getProxy().getId();
		// The tier id is passed as a string because connectedToApptier() compares strings.
		String apptierId = Integer.toString(dbAppTier.getId());

		I3Instances adoptables = new I3Instances();
		for (InterfaceTreeObject object : nodeRoot.getObjects()) {
			// Every object directly under the root is treated as an I3Instance.
			I3Instance instance = (I3Instance) object;
			// The checks run in order. For example, a monitored instance of the same technology
			// and proxy that is already connected to tier "12" is skipped at the last check.
			if (!technology.equals(instance.getTechnologyCode()))
				continue;
			if (instance.getProxyId() != proxyId)
				continue;
			if (!includeUnmonitored && !instance.isMonitored())
				continue;
			if (instance.connectedToApptier(apptierId))
				continue;
			adoptables.add(instance);
		}
		return adoptables;
	}

	/**
	 * A cluster is in the tier when any of its instances is.
	 */
	public static TreeObjects<I3Cluster> getAdoptableClusters(TreeNodeRoot nodeRoot, DbAppTier dbAppTier) throws PssInternalException {
		String technology = dbAppTier.getTechnologyCode().getCode();
		int proxyId = dbAppTier.getProxy().getId();
		String apptierId = Integer.toString(dbAppTier.getId());

		TreeObjects<I3Cluster> adoptables = new TreeObjects<I3Cluster>();
		// Clusters come from the clusters root node, not from the root's own objects.
		TreeNode clustersRoot = nodeRoot.getTreeNodeById(TreeNodeClustersRoot.NODE_ID);
		for (InterfaceTreeObject object : clustersRoot.getObjects()) {
			I3Cluster cluster = (I3Cluster) object;
			if (!technology.equals(cluster.getTechnologyCode()))
				continue;
			// A cluster's proxy is taken from its first instance.
			if (cluster.getInstances().getFirst().getProxyId() != proxyId)
				continue;
			if (isInApptier(cluster, apptierId))
				continue;
			adoptables.add(cluster);
		}
		return adoptables;
	}

	private static boolean isInApptier(I3Cluster cluster, String apptierId) {
		// A single connected instance is enough to exclude the cluster, so a partly adopted
		// cluster is never offered.
		for (I3Instance instance : cluster.getInstances()) {
			if (instance.connectedToApptier(apptierId))
				return true;
		}
		return false;
	}
}
