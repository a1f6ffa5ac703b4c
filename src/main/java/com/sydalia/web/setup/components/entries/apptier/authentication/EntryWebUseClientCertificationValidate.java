/*
 * Validates the client certification flag as a boolean, but only when the special SSL
 * configuration flag is on.
 */
package com.sydalia.web.setup.components.entries.apptier.authentication;

import com.sydalia.infra.setup.core.collection.entries.predefined.CollectionEntryNoResponse;
import com.sydalia.infra.setup.core.parameter.SetupParameters;
import com.sydalia.infra.setup.core.process.SetupProcess;
import com.sydalia.shared.exception.PssInternalException;

public class EntryWebUseClientCertificationValidate extends CollectionEntryNoResponse
{

	public EntryWebUseClientCertificationValidate(SetupProcess setupProcess) throws PssInternalException
	{
		super(setupProcess);
		addScope("web-type");
		addScope(EntryWebUseClientCertification.SCOPE);
	}

	@Override
	protected void execute() throws PssInternalException
	{
		SetupParameters parameters = getParameters();
		// This reads the SSL flag, not the client certification flag in this entry's scope. With
		// SSL off or unset, the client certification value is never checked.
		boolean useSpecialSSL = parameters.getParameterValueAsBooleanWithDefault(EntryWebUseSSL.SCOPE, false);
		if(useSpecialSSL)
		{
			parameters.validateBoolean(EntryWebUseClientCertification.SCOPE, true);
		}
	}

}
