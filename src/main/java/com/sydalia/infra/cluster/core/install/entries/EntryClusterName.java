/*
 * Fills in the cluster-name setup parameter during installation. For a real cluster the name is
 * the instance identifier as is. Otherwise it is built from the collector server machine name and
 * the identifier, with a numeric suffix added until EntryClusterNameValidate.isClusterNameOk
 * accepts it without throwing. Other setup modes leave the parameter untouched.
 */
package com.sydalia.infra.cluster.core.install.entries;

import com.sydalia.infra.setup.core.collection.entries.CollectionEntryPriority;
import com.sydalia.infra.setup.core.collection.entries.predefined.CollectionEntryNoResponse;
import com.sydalia.infra.setup.core.process.SetupProcess;
import com.sydalia.infra.setup.core.types.mode.FactorySetupMode;
import com.sydalia.shared.exception.PssInternalException;

public class EntryClusterName extends CollectionEntryNoResponse {

	public EntryClusterName(SetupProcess setupProcess) throws PssInternalException {
		super(setupProcess);
		addScope("detected-proxy-id");
		addScope("setup-mode");
		addScope("collector-server-machine-name");
		addScope("is-cluster");
		addScope("instance-identifier");
	}

	@Override
	protected CollectionEntryPriority getPriority() throws PssInternalException {
		return CollectionEntryPriority.HIGHER;
	}

	@Override
	protected void execute() throws PssInternalException {
		if (!getSetupProcess().getMode().equals(FactorySetupMode.INSTALL)) {
			return;
		}
		String clusterName = getClusterName();
		setParameterAndForceDefaults("cluster-name", clusterName);
	}

	private String getClusterName() throws PssInternalException {
		boolean isCluster = getParameters().getParameterValueAsBoolean("is-cluster", true);
		if (isCluster) {
			return getParameters().getParameterValue("instance-identifier", true);
		}
		// Non-cluster example: server "srv1" and identifier "ORCL" try "srv1_ORCL", then
		// "srv1_ORCL_1", "srv1_ORCL_2" and so on. With is-cluster false, the check rejects a name
		// only while a cluster by that name still holds instances.
		String serverName = getParameters().getParameterValue("collector-server-machine-name", true);
		String identifier = getParameters().getParameterValue("instance-identifier", true);
		int i = 0;
		String clusterName = serverName + "_" + identifier;
		// append a counter until the name is accepted
		while (!EntryClusterNameValidate.isClusterNameOk(getSetupProcess(), clusterName, false)) {
			i++;
			clusterName = serverName + "_" + identifier + "_" + i;
		}
		return clusterName;
	}

}
