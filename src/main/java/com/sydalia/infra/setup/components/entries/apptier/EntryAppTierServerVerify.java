/*
 * Rejects a collector server unless the proxy knows it as monitored with its installation agent
 * flag set; the error carries number 17559 and the server name.
 */
package com.sydalia.infra.setup.components.entries.apptier;

import com.sydalia.infra.db.DbServer;
import com.sydalia.infra.setup.core.collection.entries.predefined.CollectionEntryNoResponse;
import com.sydalia.infra.setup.core.process.SetupProcess;
import com.sydalia.shared.exception.InfraException;
import com.sydalia.shared.exception.PssInternalException;

public class EntryAppTierServerVerify extends CollectionEntryNoResponse
{
	public EntryAppTierServerVerify(SetupProcess setupProcess) throws PssInternalException
	{
		super(setupProcess);
		
		addScope("detected-proxy-id");
		addScope("collector-server-machine-name");
	}

	@Override
	protected void execute() throws PssInternalException
	{
		String name = getParameters().getParameterValue("collector-server-machine-name", true);

		DbServer server = DbServer.loadByProxyAndName(getSetupProcess().getProxy(),name, true, true);
		if (server.getMonitored() && server.getInstallationAgent())
		{
			return;
		}

		// The constructor gets null, so the error number is set separately afterwards.
		InfraException t = new InfraException(null, "server must have BA");
		t.setErrorNumber(17559);
		t.setParameter("name", name);
		throw t;
	}
}
