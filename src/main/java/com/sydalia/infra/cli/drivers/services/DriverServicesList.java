/*
 * Command-line driver that finds the target server from the server and proxy-alias arguments,
 * possibly through a proxy, and has ServicesManager list its services with no service filter.
 */
package com.sydalia.infra.cli.drivers.services;

import com.sydalia.infra.cli.drivers.ScriptDriver;
import com.sydalia.infra.db.DbServer;
import com.sydalia.infra.services.core.ServicesManager;
import com.sydalia.shared.exception.PssInternalException;

public class DriverServicesList extends ScriptDriver 
{
	@Override
	protected void addValidArguments() throws PssInternalException 
	{
		getArguments().addValidArgument("server");
		getArguments().addValidArgument("proxy-alias");
	}

	@Override
	public void doWork() throws PssInternalException 
	{
		DbServer dbServer = getArguments().getServerByArgumentUsingProxyIfRequired(true, false);
		ServicesManager manager = new ServicesManager(dbServer);
		manager.list();
	}
}
