/*
 * Requires web-server-domain to be non-empty, but only when the web server uses authentication.
 */
package com.sydalia.web.setup.components.entries.apptier.authentication;

import com.sydalia.infra.setup.core.collection.entries.predefined.CollectionEntryNoResponse;
import com.sydalia.infra.setup.core.parameter.SetupParameters;
import com.sydalia.infra.setup.core.process.SetupProcess;
import com.sydalia.shared.exception.PssInternalException;

public class EntryWebServerDomainValidate extends CollectionEntryNoResponse {

	public EntryWebServerDomainValidate(SetupProcess setupProcess) throws PssInternalException {
		super(setupProcess);

		addScope("web-type");
		addScope("web-server-uses-authentication");
	}

	/**
	 * The authentication flag defaults to false, so an unset flag skips the check entirely.
	 */
	@Override
	protected void execute() throws PssInternalException {
		SetupParameters parameters = getParameters();
		boolean useAuhentication = parameters.getParameterValueAsBooleanWithDefault("web-server-uses-authentication", false);
		if (useAuhentication) {
			parameters.validateNotEmpty("web-server-domain");
		}
	}
}
