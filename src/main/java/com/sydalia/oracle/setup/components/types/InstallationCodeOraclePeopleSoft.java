package com.sydalia.oracle.setup.components.types;

import com.sydalia.infra.setup.core.types.InstallationCode;

/**
 * Installation code "ORPS" of the Oracle PeopleSoft extension, always reported as connected to an instance.
 */
public class InstallationCodeOraclePeopleSoft extends InstallationCode
{
	public InstallationCodeOraclePeopleSoft()
	{
		super("ORPS");
	}

	@Override
	public boolean isAlwaysConnectedToInstance()
	{
		return true;
	}
}
