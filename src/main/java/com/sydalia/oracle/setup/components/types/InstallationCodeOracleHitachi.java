/*
 * Supplies the installation code "ORHDS" and reports that this installation is always connected to
 * an instance.
 */
package com.sydalia.oracle.setup.components.types;

import com.sydalia.infra.setup.core.types.InstallationCode;

public class InstallationCodeOracleHitachi extends InstallationCode 
{
	public InstallationCodeOracleHitachi()
	{
		super("ORHDS");
	}

	@Override
	public boolean isAlwaysConnectedToInstance()
	{
		return true;
	}
}
