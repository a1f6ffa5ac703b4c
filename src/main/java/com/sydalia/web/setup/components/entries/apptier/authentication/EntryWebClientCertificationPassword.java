/*
 * Binds one entry to the web-ssl-client-certification-encrypted-password parameter through the
 * base one-field detector, with editing allowed.
 */
package com.sydalia.web.setup.components.entries.apptier.authentication;

import com.sydalia.infra.setup.core.collection.entries.predefined.detectors.CollectionEntryDetectOneField;
import com.sydalia.infra.setup.core.process.SetupProcess;
import com.sydalia.shared.exception.PssInternalException;

public class EntryWebClientCertificationPassword extends CollectionEntryDetectOneField {

	public EntryWebClientCertificationPassword(SetupProcess setupProcess) throws PssInternalException {
		super(setupProcess);
	}

	/**
	 * The password validator checks this same key for emptiness when special SSL and client
	 * certification are both on.
	 */
	@Override
	protected String getRequiredField() throws PssInternalException {
		return "web-ssl-client-certification-encrypted-password";
	}

	@Override
	protected boolean isAllowEditChange() throws PssInternalException {
		return true;
	}

}
