/*
 * Setup entry that detects the one on/off field for SSL client certification, allows it to be
 * edited and defaults it to false. The connection verifier asks for the certificate paths only
 * when both this flag and EntryWebUseSSL are on.
 */
package com.sydalia.web.setup.components.entries.apptier.authentication;

import com.sydalia.infra.setup.core.collection.entries.predefined.detectors.CollectionEntryDetectOneField;
import com.sydalia.infra.setup.core.process.SetupProcess;
import com.sydalia.shared.exception.PssInternalException;

public class EntryWebUseClientCertification extends CollectionEntryDetectOneField
{

	/**
	 * This string is the parameter name and scope key read by the validator and the connection
	 * verifier.
	 */
	public static final String SCOPE = "web-ssl-use-client-certification";
	
	public EntryWebUseClientCertification(SetupProcess setupProcess) throws PssInternalException
	{
		super(setupProcess);
	}

	@Override
	protected String getRequiredField() throws PssInternalException
	{
		return SCOPE;
	}
	
	@Override
	protected boolean isAllowEditChange() throws PssInternalException
	{
		return true;
	}

	@Override
	protected void handleDefaults() throws PssInternalException
	{
		getDefaults().setDefaultValue(SCOPE, false);		
	}
}
