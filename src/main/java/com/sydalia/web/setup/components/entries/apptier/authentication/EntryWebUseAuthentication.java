/*
 * Setup entry that detects the one on/off field saying whether the web server uses authentication,
 * allows it to be edited and defaults it to false. The validators and the connection verifier read
 * the flag through SCOPE.
 */
package com.sydalia.web.setup.components.entries.apptier.authentication;

import com.sydalia.infra.setup.core.collection.entries.predefined.detectors.CollectionEntryDetectOneField;
import com.sydalia.infra.setup.core.process.SetupProcess;
import com.sydalia.shared.exception.PssInternalException;

public class EntryWebUseAuthentication extends CollectionEntryDetectOneField
{

	/**
	 * This string is both the parameter name and the scope key that the other authentication
	 * entries use.
	 */
	public static final String SCOPE = "web-server-uses-authentication";
	
	public EntryWebUseAuthentication(SetupProcess setupProcess) throws PssInternalException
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
		// A default of false keeps authentication off unless it is chosen.
		getDefaults().setDefaultValue(SCOPE, false);
	}
}
