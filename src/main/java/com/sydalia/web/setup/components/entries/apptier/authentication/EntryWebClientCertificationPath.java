/*
 * Binds one entry to the web-ssl-client-certification-path parameter through the base one-field
 * detector, with editing allowed.
 */
package com.sydalia.web.setup.components.entries.apptier.authentication;

import com.sydalia.infra.setup.core.collection.entries.predefined.detectors.CollectionEntryDetectOneField;
import com.sydalia.infra.setup.core.process.SetupProcess;
import com.sydalia.shared.exception.PssInternalException;

public class EntryWebClientCertificationPath extends CollectionEntryDetectOneField {

	public EntryWebClientCertificationPath(SetupProcess setupProcess) throws PssInternalException {
		super(setupProcess);
	}

	/**
	 * The path validator checks this same key when special SSL and client certification are both
	 * on.
	 */
	@Override
	protected String getRequiredField() throws PssInternalException {
		return "web-ssl-client-certification-path";
	}

	@Override
	protected boolean isAllowEditChange() throws PssInternalException {
		return true;
	}
}
