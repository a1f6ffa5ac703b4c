/*
 * Derives the instance-name parameter for a fresh install and, in the other direction, rebuilds
 * instance-identifier from stored names. Installs that join an existing cluster
 * (cluster-another-instance true) leave the instance name untouched. Subclasses decide through
 * isClusterUniqueIdentifiers whether a clustered install gets a template name or a per-server
 * sequence name.
 */
package com.sydalia.infra.cluster.core.install.entries;

import com.sydalia.infra.setup.core.collection.entries.CollectionEntryPriority;
import com.sydalia.infra.setup.core.collection.entries.predefined.CollectionEntryNoResponse;
import com.sydalia.infra.setup.core.parameter.SetupParameters;
import com.sydalia.infra.setup.core.process.SetupProcess;
import com.sydalia.infra.setup.core.types.mode.FactorySetupMode;
import com.sydalia.shared.exception.PssInternalException;

public abstract class EntryInstanceNameForClusterInstance extends CollectionEntryNoResponse {
	public static final String TEMPLATE_INSTANCE_SUFFIX="_TEMPLATE";
	private static final String FIRST_SEQUENCE_INSTANCE_SUFFIX="001";

	protected abstract boolean isClusterUniqueIdentifiers() throws PssInternalException;

	public EntryInstanceNameForClusterInstance(SetupProcess setupProcess) throws PssInternalException {
		super(setupProcess);
		addScope("collector-server-machine-name");
		addScope("is-cluster");
		addScope("instance-identifier");
	}

	@Override
	protected CollectionEntryPriority getPriority() throws PssInternalException {
		return CollectionEntryPriority.VALUES_BYPASS;
	}

	@Override
	protected void execute() throws PssInternalException {
		if (!getSetupProcess().getMode().equals(FactorySetupMode.INSTALL)) {
			return;
		}
		boolean clusterAnotherInstance=getParameters().getParameterValueAsBooleanWithDefault("cluster-another-instance", false);
		if (clusterAnotherInstance){
			return;
		}
		String name = getInstanceName();
		setParameterAndForceDefaults("instance-name", name);
	}

	private String getInstanceName() throws PssInternalException {
		boolean isCluster =getParameters().getParameterValueAsBoolean("is-cluster", true);
		String identifier = getParameters().getParameterValue("instance-identifier", true);
		// Examples for identifier "PROD" on server "host1": non-cluster gives "PROD", unique
		// identifiers give "PROD_TEMPLATE", otherwise "PROD_host1_001".
		if (!isCluster){
			return identifier;
		}
		if (isClusterUniqueIdentifiers()){
			return identifier+TEMPLATE_INSTANCE_SUFFIX;
		}
		String serverName = getParameters().getParameterValue("collector-server-machine-name",true);
		return  identifier+"_"+serverName+"_"+FIRST_SEQUENCE_INSTANCE_SUFFIX;
	}

	/**
	 * Mirrors the naming above. A cluster's identifier is its cluster-name, which EntryClusterName
	 * set from the identifier. A standalone instance's identifier is its instance-name.
	 */
	public static void loadIdentifier(SetupParameters parameters) throws PssInternalException {
		boolean isCluster=parameters.getParameterValueAsBoolean("is-cluster",true);
		String identifier;
		if (isCluster){
			identifier=parameters.getParameterValue("cluster-name", true);
		} else{
			identifier=parameters.getParameterValue("instance-name", true);
		}
		parameters.setParameter("instance-identifier",identifier);
	}

}
