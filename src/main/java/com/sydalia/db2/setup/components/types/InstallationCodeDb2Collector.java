package com.sydalia.db2.setup.components.types;

import com.sydalia.infra.setup.core.types.InstallationCode;

/**
 * Installation code "UDCOL" of the DB2 collector, always reported as connected to an instance.
 */
public class InstallationCodeDb2Collector extends InstallationCode
{
	public InstallationCodeDb2Collector()
	{
		super("UDCOL");
	}

	@Override
	public boolean isAlwaysConnectedToInstance()
	{
		return true;
	}
}
