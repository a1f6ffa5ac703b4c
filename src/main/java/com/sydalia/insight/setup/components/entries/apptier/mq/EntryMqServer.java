/*
 * Lists servers by passing the MQ installation type, TYPE_MQ, to the inherited EntryGetServers
 * behaviour. Nothing else is overridden.
 */
package com.sydalia.insight.setup.components.entries.apptier.mq;

import com.sydalia.infra.setup.core.collection.entries.predefined.EntryGetServers;
import com.sydalia.infra.setup.core.process.SetupProcess;
import com.sydalia.insight.setup.components.RegisteredProductInsight;
import com.sydalia.shared.exception.PssInternalException;

/*
 * Lists the servers for the Insight MQ component installation type.
 */

public class EntryMqServer extends EntryGetServers
{

	public EntryMqServer(SetupProcess parentProcess) throws PssInternalException
	{
		super(parentProcess, RegisteredProductInsight.TYPE_MQ);
	}

}
