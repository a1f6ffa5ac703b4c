/*
 * Server-listing entry for the VMware product type that stores the chosen machine in
 * "instance-server-machine-name". It widens the inherited lookup by accepting every server and by
 * switching off the base class's only-with-Ba restriction.
 */
package com.sydalia.insight.setup.components.entries.apptier.vc;

import com.sydalia.infra.db.DbServer;
import com.sydalia.infra.setup.core.collection.entries.predefined.EntryGetServers;
import com.sydalia.infra.setup.core.process.SetupProcess;
import com.sydalia.insight.setup.components.RegisteredProductInsight;
import com.sydalia.shared.exception.PssInternalException;

public class EntryVmwareGetServersInstance extends EntryGetServers
{
	public EntryVmwareGetServersInstance(SetupProcess setupProcess) throws PssInternalException
	{
		super(setupProcess, RegisteredProductInsight.TYPE_VMWARE);
	}

	/**
	 * Returning true for every DbServer means no candidate is filtered out here.
	 */
	@Override
	protected boolean isValid(DbServer server) throws PssInternalException
	{
		return true;
	}

	@Override
	protected String getRequiredField() throws PssInternalException
	{
		// EntryVmwareInstanceName and EntryVmwareVerifyInstance both read the value stored under
		// this key.
		return "instance-server-machine-name";
	}

	/**
	 * Returning false switches off the base class's only-with-Ba restriction.
	 */
	@Override
	protected boolean getOnlyWithBa() throws PssInternalException
	{
		return false;
	}
}
