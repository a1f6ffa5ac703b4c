package com.sydalia.oracle.setup.components.types;

import com.sydalia.infra.setup.core.types.InstallationCode;

/**
 * Installation code "ORSAP" of the Oracle SAP inter point, always reported as connected to an instance.
 */
public class InstallationCodeOracleSap extends InstallationCode
{
	public InstallationCodeOracleSap()
	{
		super("ORSAP");
	}

	@Override
	public boolean isAlwaysConnectedToInstance()
	{
		return true;
	}
}
