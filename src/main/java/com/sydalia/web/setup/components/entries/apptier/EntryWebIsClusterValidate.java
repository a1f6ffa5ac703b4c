/*
 * Validation counterpart of the cluster choice. It supplies the base validation with cluster
 * support from the web server type resolved from the current parameters, the same source
 * EntryWebIsCluster uses.
 */
package com.sydalia.web.setup.components.entries.apptier;

import com.sydalia.infra.cluster.core.install.entries.EntryIsClusterValidate;
import com.sydalia.infra.setup.core.process.SetupProcess;
import com.sydalia.shared.exception.PssInternalException;
import com.sydalia.web.setup.components.configuration.CollectorInstallConfiguration;
import com.sydalia.web.setup.components.configuration.WebServerType;

public class EntryWebIsClusterValidate extends EntryIsClusterValidate {

	public EntryWebIsClusterValidate(SetupProcess setupProcess) throws PssInternalException {
		super(setupProcess);
		addScope("web-type");
	}

	@Override
	protected boolean isClusterSupport() throws PssInternalException {
		WebServerType webServerType = CollectorInstallConfiguration.getInstance().getWebServerType(getParameters());
		return webServerType.isClusterSupport();
	}

}
