package com.sydalia.oracle.setup.components.types;

import com.sydalia.infra.setup.core.types.InstallationCode;

/**
 * Installation code "ORCOL" of the Oracle collector, always reported as connected to an instance.
 */
public class InstallationCodeOracleCollector extends InstallationCode
{
	public InstallationCodeOracleCollector()
	{
		super("ORCOL");
	}

	@Override
	public boolean isAlwaysConnectedToInstance()
	{
		return true;
	}
}
