/*
 * Reuses the shared server-detection entry and passes the OS type constant, so the inherited
 * server lookup runs for the OS app tier; nothing else is overridden.
 */
package com.sydalia.insight.setup.components.entries.apptier.os;

import com.sydalia.infra.setup.core.collection.entries.predefined.EntryGetServers;
import com.sydalia.infra.setup.core.process.SetupProcess;
import com.sydalia.insight.setup.components.RegisteredProductInsight;
import com.sydalia.shared.exception.PssInternalException;

public class EntryOsGetServers extends EntryGetServers
{
	public EntryOsGetServers(SetupProcess process) throws PssInternalException
	{
		super(process,RegisteredProductInsight.TYPE_OS);
	}
}
