package com.sydalia.db2.setup.components.types;

import com.sydalia.infra.setup.core.types.InstallationCode;

/**
 * Installation code "UDSYC" of the DB2 Symmetrix storage collector, always reported as connected to an instance.
 */
public class InstallationCodeDb2SymmetricCollector extends InstallationCode
{
	public InstallationCodeDb2SymmetricCollector()
	{
		super("UDSYC");
	}

	@Override
	public boolean isAlwaysConnectedToInstance()
	{
		return true;
	}
}
