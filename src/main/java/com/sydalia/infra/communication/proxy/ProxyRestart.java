package com.sydalia.infra.communication.proxy;

import com.sydalia.infra.communication.ba.BasicAgent;
import com.sydalia.infra.db.DbServer;
import com.sydalia.shared.exception.PssInternalException;

/**
 * Restarts a server that runs a focal point through its proxy restart service, then waits for its
 * listener like BasicAgent.
 */
public class ProxyRestart extends BasicAgent
{
	public ProxyRestart(DbServer dbServer) throws PssInternalException
	{
		super(dbServer);
	}

	@Override
	protected String getRestartMsgCode()
	{
		return "in-restart-proxy";
	}
}
