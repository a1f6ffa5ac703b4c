/*
 * Joins a list of instances to a named cluster. The comma-separated ids argument is parsed into
 * integers, and an optional template id is moved to the head of the list. The ordered list then
 * goes to ClusterJoin together with the proxy, the cluster name and the upgrade flag, and the
 * resulting action items are reported.
 */
package com.sydalia.infra.cli.drivers.install.cluster;

import com.sydalia.infra.actionitem.core.ActionItems;
import com.sydalia.infra.cli.drivers.general.DriverRunThroughMainLocally;
import com.sydalia.infra.cluster.core.install.ClusterJoin;
import com.sydalia.infra.db.DbProxy;
import com.sydalia.shared.exception.PssInternalException;
import com.sydalia.shared.util.collection.EnhancedList;

import java.util.LinkedList;
import java.util.List;

public class DriverJoinInstancesToCluster extends DriverRunThroughMainLocally {

	@Override
	protected void addValidArguments() throws PssInternalException {
		super.addValidArguments();
		getArguments().addValidArgument("proxy-alias");
		getArguments().addValidArgument("instances-ids");
		getArguments().addValidArgument("cluster-name");
		getArguments().addValidArgument("upgrade-mode");
		getArguments().addValidArgument("template");
		getArguments().addValidArgument("internal-action-items-auto-mode");
	}

	@Override
	protected void doWorkOnMainJvm() throws PssInternalException {
		DbProxy dbProxy = getArguments().getProxy();
		String clusterName = getArguments().getArgument("cluster-name", true);
		// Upgrade mode is false when the argument is absent.
		boolean upgradeMode = getArguments().getArgumentAsBooleanWithDefault("upgrade-mode", false);
		LinkedList<Integer> instances = getInstances();

		ActionItems items = new ClusterJoin(dbProxy, upgradeMode, instances, clusterName).invoke();

		// report outcome
		actionItemsReport(items);
	}

	/**
	 * Builds the instance order: the template comes first when one was given, and otherwise the
	 * ids keep the order they were entered in.
	 */
	private LinkedList<Integer> getInstances() throws PssInternalException {
		String instancesCommaSeparated = getArguments().getArgument("instances-ids", true);
		List<String> instancesString = EnhancedList.fromNiceString(instancesCommaSeparated).getRaw();

		LinkedList<Integer> instances = new LinkedList<Integer>();
		for (String id : instancesString) {
			// A non-numeric entry makes parseInt throw NumberFormatException, which ends the run
			// before ClusterJoin is built.
			instances.add(Integer.parseInt(id));
		}

		// if inputed template, move it to front
		Integer templateInstance = getArguments().getArgumentAsInteger("template", false);
		if (templateInstance != null) {
			// Because templateInstance is a boxed Integer, remove(Object) is called, so it removes
			// by value, not by index. Ids "4,7,9" with template 9 give [9,4,7]. A template that is
			// not in the list is simply added in front, so template 2 gives [2,4,7,9].
			instances.remove(templateInstance);
			instances.addFirst(templateInstance);
		}
		return instances;
	}

}
