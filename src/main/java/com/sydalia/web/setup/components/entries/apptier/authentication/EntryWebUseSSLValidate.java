/*
 * Validates the special SSL flag through validateBoolean with true as the second argument,
 * whatever its current value.
 */
package com.sydalia.web.setup.components.entries.apptier.authentication;

import com.sydalia.infra.setup.core.collection.entries.predefined.CollectionEntryNoResponse;
import com.sydalia.infra.setup.core.process.SetupProcess;
import com.sydalia.shared.exception.PssInternalException;

public class EntryWebUseSSLValidate extends CollectionEntryNoResponse
{

	public EntryWebUseSSLValidate(SetupProcess setupProcess) throws PssInternalException
	{
		super(setupProcess);
		addScope("web-type");
		addScope(EntryWebUseSSL.SCOPE);
	}

	@Override
	protected void execute() throws PssInternalException
	{
		getParameters().validateBoolean(EntryWebUseSSL.SCOPE, true);		
	}

}
