/*
 * Requires web-ssl-client-certification-encrypted-password to be non-empty, but only when special
 * SSL configuration and client certification are both enabled.
 */
package com.sydalia.web.setup.components.entries.apptier.authentication;

import com.sydalia.infra.setup.core.collection.entries.predefined.CollectionEntryNoResponse;
import com.sydalia.infra.setup.core.parameter.SetupParameters;
import com.sydalia.infra.setup.core.process.SetupProcess;
import com.sydalia.shared.exception.PssInternalException;

public class EntryWebClientCertificationPasswordValidate extends CollectionEntryNoResponse {

	public EntryWebClientCertificationPasswordValidate(SetupProcess setupProcess) throws PssInternalException {
		super(setupProcess);

		addScope("web-type");
		addScope("web-use-special-ssl-configuration");
		addScope("web-ssl-use-client-certification");
	}

	/**
	 * Missing flags read as false, so the check is skipped unless both flags are true. For
	 * example, special SSL false with client certification true skips it.
	 */
	@Override
	protected void execute() throws PssInternalException {
		SetupParameters parameters = getParameters();
		boolean useSpecialSSL = parameters.getParameterValueAsBooleanWithDefault("web-use-special-ssl-configuration", false);
		boolean useClientCertification = parameters.getParameterValueAsBooleanWithDefault("web-ssl-use-client-certification", false);
		if (useSpecialSSL && useClientCertification) {
			parameters.validateNotEmpty("web-ssl-client-certification-encrypted-password");
		}		
	}

}
