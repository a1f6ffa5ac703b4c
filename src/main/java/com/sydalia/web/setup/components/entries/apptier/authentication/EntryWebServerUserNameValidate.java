/*
 * Checks during setup that the web server user name is not empty, but only when the authentication
 * flag is on.
 */
package com.sydalia.web.setup.components.entries.apptier.authentication;

import com.sydalia.infra.setup.core.collection.entries.predefined.CollectionEntryNoResponse;
import com.sydalia.infra.setup.core.parameter.SetupParameters;
import com.sydalia.infra.setup.core.process.SetupProcess;
import com.sydalia.shared.exception.PssInternalException;

public class EntryWebServerUserNameValidate extends CollectionEntryNoResponse
{

	public EntryWebServerUserNameValidate(SetupProcess setupProcess) throws PssInternalException
	{
		super(setupProcess);
		addScope("web-type");
		addScope(EntryWebUseAuthentication.SCOPE);
	}

	@Override
	protected void execute() throws PssInternalException
	{
		SetupParameters parameters = getParameters();
		// A missing flag counts as false, so no user name is needed unless authentication was
		// explicitly turned on.
		boolean useAuhentication = parameters.getParameterValueAsBooleanWithDefault(EntryWebUseAuthentication.SCOPE, false);
		if(useAuhentication)
		{
			// This is the same parameter that EntryWebServerUserName detects and that the
			// connection verifier sends as the username line.
			parameters.validateNotEmpty("web-server-i3-user-name");
		}
	}
	
	
}
