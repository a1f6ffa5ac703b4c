/*
 * Rejects an install marked as a cluster when the subclass reports that clustering is not
 * supported, by throwing an InfraException carrying error number 17571. Non-cluster installs, and
 * cluster installs with support, pass unchanged.
 */
package com.sydalia.infra.cluster.core.install.entries;

import com.sydalia.infra.setup.core.collection.entries.predefined.CollectionEntryNoResponse;
import com.sydalia.infra.setup.core.process.SetupProcess;
import com.sydalia.shared.exception.InfraException;
import com.sydalia.shared.exception.PssInternalException;

public abstract class  EntryIsClusterValidate extends CollectionEntryNoResponse{

	protected abstract boolean isClusterSupport() throws PssInternalException;

	public EntryIsClusterValidate(SetupProcess setupProcess)
			throws PssInternalException {
		super(setupProcess);
		addScope("is-cluster");
	}

	@Override
	protected void execute() throws PssInternalException {
		boolean isCluster = getParameters().getParameterValueAsBoolean("is-cluster", true);
		if (!isCluster){
			return;
		}
		// Support is consulted only once the install is known to be a cluster.
		if (isClusterSupport()){
			return;
		}
		InfraException e=new InfraException(null, "cluster not supported");
		e.setErrorNumber(17571);
		throw e;

	}

}
