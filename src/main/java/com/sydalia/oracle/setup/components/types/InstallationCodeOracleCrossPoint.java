package com.sydalia.oracle.setup.components.types;

import com.sydalia.infra.setup.core.types.InstallationCode;

/**
 * Installation code "ORCRP" of the Oracle cross point, always reported as connected to an instance.
 */
public class InstallationCodeOracleCrossPoint extends InstallationCode
{
	public InstallationCodeOracleCrossPoint()
	{
		super("ORCRP");
	}

	@Override
	public boolean isAlwaysConnectedToInstance()
	{
		return true;
	}
}
