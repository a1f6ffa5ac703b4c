/*
 * Supplies the installation code "ORESS" and reports that this installation is always connected to
 * an instance.
 */
package com.sydalia.oracle.setup.components.types;

import com.sydalia.infra.setup.core.types.InstallationCode;

public class InstallationCodeOracleShark extends InstallationCode 
{
	public InstallationCodeOracleShark()
	{
		super("ORESS");
	}

	@Override
	public boolean isAlwaysConnectedToInstance()
	{
		return true;
	}
}
