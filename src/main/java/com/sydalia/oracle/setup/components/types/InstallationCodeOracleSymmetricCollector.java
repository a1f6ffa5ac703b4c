package com.sydalia.oracle.setup.components.types;

import com.sydalia.infra.setup.core.types.InstallationCode;

/**
 * Installation code "ORSYC" of the Oracle Symmetrix storage collector, always reported as connected to an instance.
 */
public class InstallationCodeOracleSymmetricCollector extends InstallationCode
{
	public InstallationCodeOracleSymmetricCollector()
	{
		super("ORSYC");
	}

	@Override
	public boolean isAlwaysConnectedToInstance()
	{
		return true;
	}
}
