package com.sydalia.oracle.setup.components.types;

import com.sydalia.infra.setup.core.types.InstallationCode;

/**
 * Installation code "ORSBL" of the Oracle Siebel collector, always reported as connected to an instance.
 */
public class InstallationCodeOracleSiebel extends InstallationCode
{
	public InstallationCodeOracleSiebel()
	{
		super("ORSBL");
	}

	@Override
	public boolean isAlwaysConnectedToInstance()
	{
		return true;
	}
}
