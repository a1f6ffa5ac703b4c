/*
 * Setup entry that detects the one on/off field for a special SSL configuration, allows it to be
 * edited and defaults it to false. Client certification settings are validated and asked for only
 * when this flag is on.
 */
package com.sydalia.web.setup.components.entries.apptier.authentication;

import com.sydalia.infra.setup.core.collection.entries.predefined.detectors.CollectionEntryDetectOneField;
import com.sydalia.infra.setup.core.process.SetupProcess;
import com.sydalia.shared.exception.PssInternalException;

public class EntryWebUseSSL extends CollectionEntryDetectOneField
{

	/**
	 * This string is the parameter name and scope key shared with the client certification
	 * validator and the verifier.
	 */
	public static final String SCOPE = "web-use-special-ssl-configuration";
	
	public EntryWebUseSSL(SetupProcess setupProcess) throws PssInternalException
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
