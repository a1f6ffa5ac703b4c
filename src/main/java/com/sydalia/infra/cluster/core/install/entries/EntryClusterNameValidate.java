/*
 * Checks whether a proposed cluster name may be used, both as a reusable static test and as an
 * install-mode setup entry that reads cluster-name and validates it. The static check runs a
 * syntax validation for real clusters only, then asks Cluster.isClusterTypeOk whether an existing
 * cluster of that name conflicts with this install.
 */
package com.sydalia.infra.cluster.core.install.entries;

import com.sydalia.infra.cluster.core.instances.Cluster;
import com.sydalia.infra.setup.core.collection.entries.CollectionEntryPriority;
import com.sydalia.infra.setup.core.collection.entries.predefined.CollectionEntryNoResponse;
import com.sydalia.infra.setup.core.process.SetupProcess;
import com.sydalia.infra.setup.core.process.SetupProcessAppTier;
import com.sydalia.infra.setup.core.types.mode.FactorySetupMode;
import com.sydalia.shared.exception.PssInternalException;

public class EntryClusterNameValidate extends CollectionEntryNoResponse{

	public EntryClusterNameValidate(SetupProcess setupProcess)
		throws PssInternalException {
		super(setupProcess);
		addScope("detected-proxy-id");
		addScope("setup-mode");
		addScope("cluster-name");
		addScope("is-cluster");
	}

	@Override
	protected CollectionEntryPriority getPriority() throws PssInternalException {
		return CollectionEntryPriority.SYNTAX;
	}

	public static boolean isClusterNameOk(SetupProcess setupProcess, String clusterName, boolean throwException) throws PssInternalException {
		// The process must be a SetupProcessAppTier; the cast fails otherwise. Only the type check
		// receives throwException.
		SetupProcessAppTier process=(SetupProcessAppTier)setupProcess;
		boolean isCluster=process.getParameters().getParameterValueAsBoolean("is-cluster", true);
		if (isCluster){
			Cluster.validateClusterName(clusterName);
		}
		if (!Cluster.isClusterTypeOk(process.getInstanceTechnology(), process, clusterName,throwException)){
			return false;
		}
		return true;

	}


	@Override
	protected void execute() throws PssInternalException {
		if (!getSetupProcess().getMode().equals(FactorySetupMode.INSTALL)) {
			return;
		}
		// Passing true makes any conflict surface as an exception, so the boolean result is not
		// needed here.
		String clusterName = getParameters().getParameterValue("cluster-name", true);
		isClusterNameOk(getSetupProcess(), clusterName,true);
	}

}
