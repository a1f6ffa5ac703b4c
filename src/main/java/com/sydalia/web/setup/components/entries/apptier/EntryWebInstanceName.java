/*
 * Instance-name entry for clusters whose unique-identifier rule is taken from the web server type
 * selected in web-type instead of a fixed value. It is scoped to web-type, which supplies that
 * rule.
 */
package com.sydalia.web.setup.components.entries.apptier;

import com.sydalia.infra.cluster.core.install.entries.EntryInstanceNameForClusterInstance;
import com.sydalia.infra.setup.core.process.SetupProcess;
import com.sydalia.shared.exception.PssInternalException;
import com.sydalia.web.setup.components.configuration.CollectorInstallConfiguration;
import com.sydalia.web.setup.components.configuration.WebServerType;

public class EntryWebInstanceName extends EntryInstanceNameForClusterInstance {

	public EntryWebInstanceName(SetupProcess setupProcess) throws PssInternalException {
		super(setupProcess);
		addScope("web-type");
	}

	@Override
	protected boolean isClusterUniqueIdentifiers() throws PssInternalException {
		WebServerType webServerType = CollectorInstallConfiguration.getInstance().getWebServerType(getParameters());
		return webServerType.isClusterUniqueIdentifiers();
	}

}
