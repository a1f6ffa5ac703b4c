/*
 * Validation step with no user response that checks the client-certificate flag is a boolean, but
 * only when the SSL-configuration flag is on.
 */
package com.sydalia.insight.setup.components.entries.apptier.vc;

import com.sydalia.infra.setup.core.collection.entries.predefined.CollectionEntryNoResponse;
import com.sydalia.infra.setup.core.parameter.SetupParameters;
import com.sydalia.infra.setup.core.process.SetupProcess;
import com.sydalia.shared.exception.PssInternalException;

public class EntryVmwareUseClientCertificationValidate extends CollectionEntryNoResponse
{
	public EntryVmwareUseClientCertificationValidate(SetupProcess setupProcess) throws PssInternalException
	{
		super(setupProcess);
		addScope("vmware-center-ssl-use-certificate");
	}

	@Override
	protected void execute() throws PssInternalException
	{
		SetupParameters parameters = getParameters();
		// A missing SSL flag counts as false, so the certificate flag is then left unchecked.
		boolean useSpecialSSL = parameters.getParameterValueAsBooleanWithDefault("vmware-center-use-ssl-configuration", false);
		// For example, with "vmware-center-use-ssl-configuration" set to false, a malformed
		// certificate flag passes here.
		if (useSpecialSSL)
		{
			parameters.validateBoolean("vmware-center-ssl-use-certificate", true);
		}
	}
}
