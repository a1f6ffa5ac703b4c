/*
 * Cluster-choice entry that takes its cluster support from the web server type selected in
 * web-type, so cluster support follows the chosen type rather than a fixed value.
 */
package com.sydalia.web.setup.components.entries.apptier;

import com.sydalia.infra.cluster.core.install.entries.EntryIsCluster;
import com.sydalia.infra.setup.core.process.SetupProcess;
import com.sydalia.shared.exception.PssInternalException;
import com.sydalia.web.setup.components.configuration.CollectorInstallConfiguration;
import com.sydalia.web.setup.components.configuration.WebServerType;

public class EntryWebIsCluster extends EntryIsCluster {

	public EntryWebIsCluster(SetupProcess setupProcess) throws PssInternalException {
		super(setupProcess);
		addScope("web-type");
	}

	@Override
	protected boolean isClusterSuppported() throws PssInternalException {
		WebServerType webServerType = CollectorInstallConfiguration.getInstance().getWebServerType(getParameters());
		return webServerType.isClusterSupport();
	}

}
