package com.sydalia.j2ee.setup.components.types;

import com.sydalia.infra.setup.core.types.InstallationCode;

/**
 * Installation code "JRCOL" of the J2EE remote collector: one per server, connected to every remote J2EE instance of its proxy.
 */
public class InstallationCodeJ2eeRemoteCollector extends InstallationCode
{
	public InstallationCodeJ2eeRemoteCollector()
	{
		super("JRCOL");
	}

	@Override
	public boolean isAlwaysConnectedToInstance()
	{
		return false;
	}
}
