package com.sydalia.oracle.setup.components.types;

import com.sydalia.infra.setup.core.types.InstallationCode;

/**
 * Installation code "ORSYM" of the Oracle Symmetrix storage mapping, always reported as connected to an instance.
 */
public class InstallationCodeOracleSymmetricMapping extends InstallationCode
{
	public InstallationCodeOracleSymmetricMapping()
	{
		super("ORSYM");
	}

	@Override
	public boolean isAlwaysConnectedToInstance()
	{
		return true;
	}
}
