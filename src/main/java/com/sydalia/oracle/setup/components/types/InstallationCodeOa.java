package com.sydalia.oracle.setup.components.types;

import com.sydalia.infra.setup.core.types.InstallationCode;

/**
 * Installation code "OROA" of the Oracle Applications collector, always reported as connected to an instance.
 */
public class InstallationCodeOa extends InstallationCode
{
	public InstallationCodeOa()
	{
		super("OROA");
	}

	@Override
	public boolean isAlwaysConnectedToInstance()
	{
		return true;
	}
}
