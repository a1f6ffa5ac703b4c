/*
 * Checks during setup that the encrypted web server password is not empty, but only when the
 * authentication flag is on.
 */
package com.sydalia.web.setup.components.entries.apptier.authentication;

import com.sydalia.infra.setup.core.collection.entries.predefined.CollectionEntryNoResponse;
import com.sydalia.infra.setup.core.parameter.SetupParameters;
import com.sydalia.infra.setup.core.process.SetupProcess;
import com.sydalia.shared.exception.PssInternalException;

public class EntryWebServerPasswordValidate extends CollectionEntryNoResponse
{

	public EntryWebServerPasswordValidate(SetupProcess setupProcess) throws PssInternalException
	{
		super(setupProcess);
		addScope("web-type");
		addScope(EntryWebUseAuthentication.SCOPE);
	}

	@Override
	protected void execute() throws PssInternalException
	{
		SetupParameters parameters = getParameters();
		// A missing authentication flag reads as false, so a setup without authentication never
		// asks for the password.
		boolean useAuhentication = parameters.getParameterValueAsBooleanWithDefault(EntryWebUseAuthentication.SCOPE, false);
		if(useAuhentication)
		{
			// The same flag is checked for the user name by EntryWebServerUserNameValidate, so
			// both credentials are required together.
			parameters.validateNotEmpty("web-server-i3-encrypted-password");
		}
	}
	
	
}
