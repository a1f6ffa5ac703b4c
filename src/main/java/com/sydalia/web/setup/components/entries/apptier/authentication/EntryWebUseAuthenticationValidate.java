/*
 * Validates the authentication flag through validateBoolean, passing true as the second argument.
 * It does this whatever the flag's value, unlike the user name and password checks, which run only
 * when the flag is on.
 */
package com.sydalia.web.setup.components.entries.apptier.authentication;

import com.sydalia.infra.setup.core.collection.entries.predefined.CollectionEntryNoResponse;
import com.sydalia.infra.setup.core.process.SetupProcess;
import com.sydalia.shared.exception.PssInternalException;

public class EntryWebUseAuthenticationValidate extends CollectionEntryNoResponse
{

	public EntryWebUseAuthenticationValidate(SetupProcess setupProcess) throws PssInternalException
	{
		super(setupProcess);
		addScope("web-type");
		addScope(EntryWebUseAuthentication.SCOPE);
	}

	@Override
	protected void execute() throws PssInternalException
	{
		getParameters().validateBoolean(EntryWebUseAuthentication.SCOPE, true);		
	}

}
