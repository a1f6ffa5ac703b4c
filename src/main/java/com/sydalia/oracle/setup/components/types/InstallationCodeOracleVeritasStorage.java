/*
 * Supplies the installation code "ORVX" and reports that this installation is always connected to
 * an instance.
 */
package com.sydalia.oracle.setup.components.types;

import com.sydalia.infra.setup.core.types.InstallationCode;

public class InstallationCodeOracleVeritasStorage extends InstallationCode 
{
	public InstallationCodeOracleVeritasStorage()
	{
		super("ORVX");
	}

	@Override
	public boolean isAlwaysConnectedToInstance()
	{
		return true;
	}
}
