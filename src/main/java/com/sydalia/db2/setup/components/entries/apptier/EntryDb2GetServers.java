/*
 * Reuses the framework's server lookup entry for DB2 by handing it the DB2 collector installation
 * type; all behaviour comes from the base class.
 */
package com.sydalia.db2.setup.components.entries.apptier;

import com.sydalia.db2.setup.components.RegisteredProductDb2;
import com.sydalia.infra.setup.core.collection.entries.predefined.EntryGetServers;
import com.sydalia.infra.setup.core.process.SetupProcess;
import com.sydalia.shared.exception.PssInternalException;

public class EntryDb2GetServers extends EntryGetServers
{
	
	public EntryDb2GetServers(SetupProcess p_setupProcess) throws PssInternalException
	{
		super(p_setupProcess, RegisteredProductDb2.TYPE_COLLECTOR);
	}	
	
}
