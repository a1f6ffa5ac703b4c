/*
 * Binds the generic server-listing entry EntryGetServers to the VMware product type; the
 * constructor is the only member, so all lookup behaviour is inherited.
 */
package com.sydalia.insight.setup.components.entries.apptier.vc;

import com.sydalia.infra.setup.core.collection.entries.predefined.EntryGetServers;
import com.sydalia.infra.setup.core.process.SetupProcess;
import com.sydalia.insight.setup.components.RegisteredProductInsight;
import com.sydalia.shared.exception.PssInternalException;

public class EntryVmwareGetServers extends EntryGetServers
{
	public EntryVmwareGetServers(SetupProcess setupProcess) throws PssInternalException
	{
		// The product type handed to the base class decides which registered product's servers are
		// listed.
		super(setupProcess, RegisteredProductInsight.TYPE_VMWARE);
	}
}
