/*
 * Lists candidate servers for the SAP collector component type and stores the choice in the
 * default-app-server field. Every server is accepted, and servers are not restricted to those with
 * BA.
 */
package com.sydalia.sap.setup.components.entries.apptier;

import com.sydalia.infra.db.DbServer;
import com.sydalia.infra.setup.core.collection.entries.predefined.EntryGetServers;
import com.sydalia.infra.setup.core.process.SetupProcess;
import com.sydalia.sap.setup.components.RegisteredProductSap;
import com.sydalia.shared.exception.PssInternalException;

@SuppressWarnings("serial")
public class EntrySapGetServers extends EntryGetServers{

	public EntrySapGetServers(SetupProcess setupProcess) throws PssInternalException {
		super(setupProcess, RegisteredProductSap.TYPE_COLLECTOR);
	}

	@Override
	protected boolean isValid(DbServer server) throws PssInternalException{
		return true;
	}

	@Override
	protected String getRequiredField() throws PssInternalException{
		return "default-app-server";
	}

	@Override
	protected boolean getOnlyWithBa() throws PssInternalException{
		return false;
	}

	
}
