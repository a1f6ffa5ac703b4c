/*
 * Validation step with no user response that checks "vmware-center-use-ssl-configuration" holds a
 * boolean value.
 */
package com.sydalia.insight.setup.components.entries.apptier.vc;

import com.sydalia.infra.setup.core.collection.entries.predefined.CollectionEntryNoResponse;
import com.sydalia.infra.setup.core.process.SetupProcess;
import com.sydalia.shared.exception.PssInternalException;

public class EntryVmwareUseSSLValidate extends CollectionEntryNoResponse
{
	public EntryVmwareUseSSLValidate(SetupProcess setupProcess) throws PssInternalException
	{
		super(setupProcess);
		addScope("vmware-center-use-ssl-configuration");
	}

	@Override
	protected void execute() throws PssInternalException
	{
		// This check always runs, unlike the certificate check, which depends on this flag.
		getParameters().validateBoolean("vmware-center-use-ssl-configuration", true);
	}
}
