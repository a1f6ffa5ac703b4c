/*
 * Supplies the installation code "ORSMT" and reports that this installation is always connected to
 * an instance.
 */
package com.sydalia.oracle.setup.components.types;

import com.sydalia.infra.setup.core.types.InstallationCode;

public class InstallationCodeOracleSmartune extends InstallationCode
{
	//--------------------------------------------------------------------------
	// CONSTRUCTOR
	//--------------------------------------------------------------------------
	
	public InstallationCodeOracleSmartune()
	{
		// The code string is fixed here and passed to the InstallationCode base.
		super("ORSMT");
	}
	
	
	@Override
	public boolean isAlwaysConnectedToInstance()
	{
		return true;
	}
}
