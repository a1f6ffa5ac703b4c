/*
 * Uninstalls one cluster from the command line. The technology and cluster name select a stored
 * cluster record under the chosen proxy. That record is wrapped in a live Cluster object, and the
 * object's uninstall returns action items that are reported to the user. doWorkOnMainJvm can read
 * only the arguments that addValidArguments has registered.
 */
package com.sydalia.infra.cli.drivers.install.cluster;

import com.sydalia.infra.actionitem.core.ActionItems;
import com.sydalia.infra.cli.drivers.general.DriverRunThroughMainLocally;
import com.sydalia.infra.cluster.core.instances.Cluster;
import com.sydalia.infra.db.DbCluster;
import com.sydalia.infra.db.DbProxy;
import com.sydalia.infra.setup.core.product.RegisteredProducts;
import com.sydalia.infra.setup.core.types.TechnologyCode;
import com.sydalia.shared.exception.PssInternalException;

public class DriverClusterUninstall extends DriverRunThroughMainLocally {

	@Override
	protected void addValidArguments() throws PssInternalException {
		super.addValidArguments();

		// internal
		getArguments().addValidArgument("internal-action-items-auto-mode");

		getArguments().addValidArgument("cluster-name");
		getArguments().addValidArgument("proxy-alias");
		getArguments().addValidArgument("technology");
		getArguments().addValidArgument("show-historical-data");
	}

	@Override
	protected void doWorkOnMainJvm() throws PssInternalException {
		String technology = getArguments().getArgument("technology", true);
		String name = getArguments().getArgument("cluster-name", true);
		boolean showHistoricalData = getArguments().getArgumentAsBoolean("show-historical-data", true);

		// The technology text is turned into a TechnologyCode through the registered products, so
		// the lookup keys on proxy, technology and name together; the same name under another
		// technology is a different cluster.
		TechnologyCode technologyCode = RegisteredProducts.getInstance().produceTechnology(technology);
		DbProxy dbProxy = getArguments().getProxy();
		DbCluster dbCluster = DbCluster.loadByProxyTechnologyAndName(dbProxy, technologyCode, name, true);
		Cluster cluster = new Cluster(dbCluster);

		// The historical-data flag and the current user's id are passed to the uninstall, with
		// null as the last argument; the returned action items are what gets reported.
		ActionItems items = cluster.uninstall(showHistoricalData, getUserId(), null);

		// report outcome
		actionItemsReport(items);
	}

}
